package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for api.twitter.com: OAuth 1.0a sign-in (request_token, the authenticate page, which the user's
 * browser leaves for the callback with a verifier, and access_token) and
 * 1.1/account/verify_credentials.json. Each call must carry an OAuth header signed (HMAC-SHA1) with
 * the registered app's consumer secret and the secret of the token it names.
 */
class TwitterHost implements StubServer.Handler {
	/** The registered app: consumer key and secret, as in ReferalIds. */
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Token to {secret, callback, verifier} for request tokens, {secret, user id, screen name} for access tokens. */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();
	private long lastUser = 5000;

	@Override
	public synchronized void handle(Request request) throws IOException {
		Map<String, String> oauth = new HashMap<String, String>();
		String header = request.exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = FIELD.matcher(header);
			while (m.find())
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, String> e : request.params.entrySet())
			oauth.putIfAbsent(e.getKey(), e.getValue());
		String token = oauth.get("oauth_token");
		switch (request.path) {
		case "/oauth/request_token": {
			if (!signed(request, oauth, ""))
				break;
			String rt = UUID.randomUUID().toString();
			String secret = UUID.randomUUID().toString();
			requestTokens.put(rt, new String[] {secret, oauth.get("oauth_callback"), null});
			request.reply(200, "oauth_token=" + rt + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			return;
		}
		// Unlike Twitter, which shows the user a sign-in and authorization page, this stub sends a
		// 302 to the callback at once with a fresh verifier and checks no signature.
		case "/oauth/authenticate": {
			String[] rt = requestTokens.get(request.params.get("oauth_token"));
			if (rt == null)
				break;
			rt[2] = UUID.randomUUID().toString();
			request.exchange.getResponseHeaders().add("Location",
					rt[1] + "?oauth_token=" + request.params.get("oauth_token") + "&oauth_verifier=" + rt[2]);
			request.reply(302, "");
			return;
		}
		case "/oauth/access_token": {
			String[] rt = token == null ? null : requestTokens.get(token);
			if (rt == null || !signed(request, oauth, rt[0]) || rt[2] == null || !rt[2].equals(oauth.get("oauth_verifier")))
				break;
			requestTokens.remove(token);
			String at = ++lastUser + "-" + UUID.randomUUID();
			String[] user = {UUID.randomUUID().toString(), String.valueOf(lastUser), "user" + lastUser,
					new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date())};
			accessTokens.put(at, user);
			request.reply(200, "oauth_token=" + at + "&oauth_token_secret=" + user[0] + "&user_id=" + user[1] + "&screen_name=" + user[2]);
			return;
		}
		case "/1.1/account/verify_credentials.json": {
			String[] user = token == null ? null : accessTokens.get(token);
			if (user == null || !signed(request, oauth, user[0]))
				break;
			// Twitter answers with a full user object that has its own display name, while this
			// stub gives only these five fields and reuses the screen name as the name.
			request.reply(200, "{\"id\":" + user[1] + ",\"id_str\":\"" + user[1] + "\",\"name\":\"" + user[2] + "\",\"screen_name\":\""
					+ user[2] + "\",\"created_at\":\"" + user[3] + "\"}");
			return;
		}
		default:
			request.reply(404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			return;
		}
		request.reply(401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
	}

	/** Whether the OAuth signature fits the parameters (header, query and form), the app's secret and the token's secret. */
	private static boolean signed(Request request, Map<String, String> oauth, String tokenSecret) {
		// Unlike Twitter, which refuses a stale oauth_timestamp or a reused oauth_nonce, this stub
		// checks neither.
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || oauth.get("oauth_signature") == null)
			return false;
		TreeMap<String, String> params = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : oauth.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
				params.put(encode(e.getKey()), encode(e.getValue()));
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
			normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		String base = request.method + "&" + encode("https://" + request.host + request.path) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return signature.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}

package stubserver;

import com.elravo.mycountry2020.ReferalIds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the SDK host mobile.example. */
class SdkHost implements StubServer.Handler {
	/** The fzudid given to each device, by its advertising or android id. */
	private final Map<String, String> ids = new HashMap<String, String>();
	private int issued;

	@Override
	public void handle(Request request) throws IOException {
		switch (request.path) {
		case "/v2/init":
			init(request);
			break;
		case "/v2/payment":
			payment(request);
			break;
		case "/":
		case "/support/new":
		case "/support/faq":
		case "/support/history":
		case "/games":
		case "/newsfeed":
		case "/profile":
		case "/clans":
		case "/news":
			page(request);
			break;
		default:
			request.reply(404, "no such path " + request.path);
		}
	}

	/** The device login: checks the consumer and the signature, answers the device's fzudid. */
	private synchronized void init(Request request) throws IOException {
		Map<String, String> params = new TreeMap<String, String>(request.params);
		String sig = params.remove("sig");
		if (!ReferalIds.ID_FUNZAY_ID.equals(params.get("consumerKey"))) {
			request.reply(401, "{\"error\":\"unknown consumer\"}");
			return;
		}
		if (!signed(params, sig)) {
			request.reply(403, "{\"error\":\"bad signature\"}");
			return;
		}
		String device = params.containsKey("advertId") ? "advertId " + params.get("advertId")
				: params.containsKey("androidId") ? "androidId " + params.get("androidId") : null;
		String id = params.get("fzudid");
		if (id == null && device != null)
			id = ids.get(device);
		if (id == null)
			id = "fz" + (++issued);
		if (device != null)
			ids.put(device, id);
		request.reply(200, "{\"fzudid\":\"" + id + "\"}");
	}

	/** What each player (by support id) paid and wrote to support. */
	private final Map<String, List<String>> payments = new HashMap<String, List<String>>();
	private final Map<String, List<String>> tickets = new HashMap<String, List<String>>();

	/** A payment the overlay reports, signed as the login is; answers how many the player made. */
	private synchronized void payment(Request request) throws IOException {
		Map<String, String> params = new TreeMap<String, String>(request.params);
		String sig = params.remove("sig");
		if (!ReferalIds.ID_FUNZAY_ID.equals(params.get("consumerKey")) || !signed(params, sig)) {
			request.reply(403, "{\"error\":\"bad signature\"}");
			return;
		}
		List<String> own = payments.computeIfAbsent(params.get("supportId"), k -> new ArrayList<String>());
		own.add(params.get("productId") + " " + params.get("sum") + " " + params.get("currency"));
		request.reply(200, "{\"payments\":" + own.size() + "}");
	}

	/**
	 * The overlay's pages: the player's support tickets (a POST with text adds one) and payments;
	 * the page tells the game the ticket count, asks for the player and can close itself.
	 */
	private synchronized void page(Request request) throws IOException {
		String player = request.params.getOrDefault("supportId", "");
		List<String> own = tickets.computeIfAbsent(player, k -> new ArrayList<String>());
		if (request.method.equals("POST") && request.params.containsKey("text"))
			own.add(request.params.get("text"));
		StringBuilder html = new StringBuilder("<html><head><script>")
				.append("function send(m){FzBridge.postMessage(JSON.stringify(m));}")
				.append("function fzPlayerInfo(p){document.getElementById('player').textContent=JSON.stringify(p);}")
				.append("</script></head><body onload=\"send({message:'events',count:").append(own.size())
				.append("});send({message:'player'})\"><h1>").append(escape(request.path)).append("</h1><p id='player'>")
				.append(escape(player)).append(" level ").append(escape(request.params.getOrDefault("playerLevel", "")))
				.append("</p><ul>");
		for (String ticket : own)
			html.append("<li>").append(escape(ticket)).append("</li>");
		for (String paid : payments.getOrDefault(player, new ArrayList<String>()))
			html.append("<li>paid ").append(escape(paid)).append("</li>");
		html.append("</ul><form method='post'><textarea name='text'></textarea><input type='submit'></form>")
				.append("<button onclick=\"send({message:'close'})\">Close</button></body></html>");
		request.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		request.reply(200, html.toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	/** Whether sig is the signature of the params (in key order) with the consumer secret, as Signer makes it. */
	private static boolean signed(Map<String, String> params, String sig) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
			text.append(param.getKey()).append('=').append(param.getValue());
		return md5(text + ReferalIds.ID_FUNZAY_SECRET).equals(sig);
	}

	static String md5(String text) {
		try {
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hash.append(String.format("%02x", b & 0xff));
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

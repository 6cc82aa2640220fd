package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for payments.example: pay_response.php keeps each billing response a guid reports (its code and its
 * extras, sent as Base64 of the text XORed with the key) and answers with the count and the
 * decrypted extras.
 */
class PaymentsHost implements StubServer.Handler {
	private static final String KEY = "<ENCRYPTION_KEY>";

	private final Map<String, List<String>> responses = new HashMap<String, List<String>>();

	@Override
	public void handle(Request request) throws IOException {
		if (!request.path.equals("/pay_response.php")) {
			request.reply(404, "no page " + request.path);
			return;
		}
		String guid = request.params.get("guid");
		String code = request.params.get("code");
		if (guid == null || code == null || !code.matches("-?\\d+")) {
			request.reply(400, "guid and numeric code wanted");
			return;
		}
		String extra = "";
		if (request.params.containsKey("extra")) {
			byte[] data;
			try {
				data = Base64.getDecoder().decode(request.params.get("extra").trim());
			} catch (IllegalArgumentException e) {
				request.reply(400, "extra is not Base64");
				return;
			}
			byte[] k = KEY.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < data.length; i++)
				data[i] ^= k[i % k.length];
			extra = new String(data, StandardCharsets.UTF_8);
		}
		int count;
		synchronized (responses) {
			List<String> list = responses.computeIfAbsent(guid, g -> new ArrayList<String>());
			list.add(code + " " + extra);
			count = list.size();
		}
		request.reply(200, "response " + count + " of " + guid + ": code=" + code + " extra=" + extra);
	}
}

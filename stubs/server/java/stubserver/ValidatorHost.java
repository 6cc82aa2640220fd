package stubserver;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** validator.example: accepts each user's validation once ("1"), refuses a repeat of it ("2"). */
class ValidatorHost implements StubServer.Handler {
	private final Set<String> seen = new HashSet<String>();

	@Override
	public synchronized void handle(Request request) throws IOException {
		Map<String, String> p = request.path.equals("/validate.php") ? request.decrypted("YOUR_VALIDATE_KEY") : null;
		if (p == null) {
			request.reply(403, "bad request");
			return;
		}
		String guid = p.get("guid");
		if (guid == null || guid.isEmpty() || guid.equals("null")) {
			request.reply(400, "no user");
			return;
		}
		String key = guid + "/" + p.get("reason") + "/" + p.get("d1") + "/" + p.get("d2") + "/" + p.get("d3");
		request.exchange.getResponseHeaders().set("Content-Type", "text/plain");
		request.reply(200, seen.add(key) ? "1" : "2");
	}
}

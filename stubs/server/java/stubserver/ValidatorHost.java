package stubserver;

import java.io.IOException;
import java.util.Map;

/** Stand-in for validator.example: answers "1" to a validation it can decode and "2" to one it can't; 400 without a user. */
class ValidatorHost implements StubServer.Handler {
	@Override
	public void handle(Request request) throws IOException {
		if (!request.path.equals("/validate.php")) {
			request.reply(404, "not found");
			return;
		}
		Map<String, String> p = request.decrypted("YOUR_VALIDATE_KEY");
		String guid = p == null ? "" : p.get("guid");
		if (p != null && (guid == null || guid.isEmpty() || guid.equals("null"))) {
			request.reply(400, "no user");
			return;
		}
		request.exchange.getResponseHeaders().set("Content-Type", "text/plain");
		request.reply(200, p != null ? "1" : "2");
	}
}

package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for api.intel.com: /context/v1/token exchanges a Google token (grant_type, assertion, client_id)
 * for an access and a refresh token, the same pair for the same assertion.
 */
class IntelHost implements StubServer.Handler {
	private final Map<String, String> tokens = new HashMap<String, String>();

	@Override
	public void handle(Request request) throws IOException {
		request.exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (!request.path.equals("/context/v1/token") || !request.method.equals("POST")) {
			request.reply(404, "{\"error\":\"not_found\"}");
			return;
		}
		String assertion = request.params.get("assertion");
		if (!"urn:intel:params:oauth:grant-type:oauthtoken-bearer".equals(request.params.get("grant_type"))
				|| assertion == null || assertion.isEmpty() || request.params.get("client_id") == null) {
			request.reply(400, "{\"error\":\"invalid_request\"}");
			return;
		}
		String pair;
		synchronized (tokens) {
			pair = tokens.computeIfAbsent(assertion, a -> "\"access_token\":\"" + UUID.randomUUID()
					+ "\",\"refresh_token\":\"" + UUID.randomUUID() + "\"");
		}
		request.reply(200, "{" + pair + ",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}
}

package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the push host apipush.example: counts the taps on each push. */
class PushApiHost implements StubServer.Handler {
	private final Map<String, Integer> opened = new HashMap<String, Integer>();

	@Override
	public synchronized void handle(Request request) throws IOException {
		String push = request.params.get("_PK");
		if (!request.path.equals("/event/open/"))
			request.reply(404, "no such path " + request.path);
		else if (push == null || push.isEmpty())
			request.reply(400, "{\"error\":\"no push id\"}");
		else {
			opened.merge(push, 1, Integer::sum);
			request.reply(200, "{\"opened\":" + opened.get(push) + "}");
		}
	}
}

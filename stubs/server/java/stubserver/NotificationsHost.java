package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for notifications.example (HTTPS): notif.php gives a user a numbered reminder "number;fire time in
 * epoch seconds;text", due two seconds after the check; no user, no reminder.
 */
class NotificationsHost implements StubServer.Handler {
	private final Map<String, Integer> count = new HashMap<String, Integer>();

	@Override
	public synchronized void handle(Request request) throws IOException {
		if (!request.path.equals("/notif.php")) {
			request.reply(404, "not found");
			return;
		}
		String guid = request.params.get("guid");
		if (guid == null || guid.isEmpty() || guid.equals("null")) {
			request.reply(200, "");
			return;
		}
		int n = count.merge(guid, 1, Integer::sum);
		request.reply(200, n + ";" + (System.currentTimeMillis() / 1000 + 2) + ";Reminder " + n + " for " + guid);
	}
}

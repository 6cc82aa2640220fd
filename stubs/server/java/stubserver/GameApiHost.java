package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for game-api.example: the daily bonus (once per user and day) and the load-step crash reports. */
class GameApiHost implements StubServer.Handler {
	/** The day (since the epoch) each user last got the bonus. */
	private final Map<String, Long> bonusDay = new HashMap<String, Long>();

	@Override
	public synchronized void handle(Request request) throws IOException {
		if (request.path.equals("/dailybonus.php")) {
			Map<String, String> p = request.decrypted("ENCRYPTION_KEY_PLACEHOLDER");
			if (p == null) {
				request.reply(403, "bad request");
				return;
			}
			String guid = p.get("guid");
			if (guid == null || guid.isEmpty() || guid.equals("null")) {
				request.reply(400, "no user");
				return;
			}
			long day = System.currentTimeMillis() / 86400000L;
			boolean granted = !Long.valueOf(day).equals(bonusDay.get(guid));
			bonusDay.put(guid, day);
			request.reply(200, granted ? "1" : "0");
		} else if (request.path.equals("/loading_step.php") && request.params.containsKey("step")) {
			request.reply(200, "step " + request.params.get("step") + " noted");
		} else {
			request.reply(404, "not found");
		}
	}
}

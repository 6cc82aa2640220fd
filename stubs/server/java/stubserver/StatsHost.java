package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for stats.example: video.php, referral.php and playservice.php take a report encrypted in `a`
 * and answer with the guid's report count on that page and the decrypted pairs.
 */
class StatsHost implements StubServer.Handler {
	private static final String KEY = "ENCRYPTION_KEY";

	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	@Override
	public void handle(Request request) throws IOException {
		if (!request.path.matches("/(video|referral|playservice)\\.php")) {
			request.reply(404, "no page " + request.path);
			return;
		}
		Map<String, String> report = request.decrypted(KEY);
		if (report == null) {
			request.reply(400, "bad report");
			return;
		}
		int count;
		synchronized (counts) {
			count = counts.merge(request.path + " " + report.get("guid"), 1, Integer::sum);
		}
		request.reply(200, "report " + count + " " + new TreeMap<String, String>(report));
	}
}

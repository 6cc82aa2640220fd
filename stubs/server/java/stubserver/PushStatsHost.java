package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for pushstats.example: reg_stat.php takes rows posted as N[pushid], N[event], N[rule], N[timestamp],
 * N[promo] (the device's guid, apid, ab, locale and offset with row 0), keeps them and answers "OK"
 * with the number kept so far; a report without a player (empty 0[guid]) or without rows is refused.
 */
class PushStatsHost implements StubServer.Handler {
	private final List<String> rows = new ArrayList<String>();

	@Override
	public void handle(Request request) throws IOException {
		request.exchange.getResponseHeaders().set("Content-Type", "text/plain");
		if (!request.path.equals("/reg_stat.php")) {
			request.reply(404, "no page " + request.path);
			return;
		}
		Map<String, String> p = request.params;
		if (p.get("0[pushid]") == null) {
			request.reply(200, "ERROR no rows");
			return;
		}
		String guid = p.get("0[guid]");
		if (guid == null || guid.isEmpty()) {
			request.reply(200, "ERROR unknown player");
			return;
		}
		int kept;
		synchronized (rows) {
			for (int i = 0; p.containsKey(i + "[pushid]"); i++)
				rows.add(guid + " " + p.get(i + "[pushid]") + " " + p.get(i + "[event]") + " " + p.get(i + "[rule]"));
			kept = rows.size();
		}
		request.reply(200, "OK\n" + kept + " rows");
	}
}

package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for game-server.example: the neighbours' server. Keeps each user's uploaded map (online_friends.php
 * action=store, its secret fixed by the first upload), the blessings left on each city
 * (setbless.php, replaced by setblessleft.php) and holiday blessings (dracula_bless.php), and
 * answers action=load with the city in the binary form the game reads.
 */
class GameServerHost implements StubServer.Handler {
	private static final String KEY = "<encryption-key>";

	private final Map<String, byte[]> maps = new HashMap<String, byte[]>();
	private final Map<String, Boolean> zipped = new HashMap<String, Boolean>();
	private final Map<String, String> secrets = new HashMap<String, String>();
	/** Per city: its blessings as {x, y, blesser}. */
	private final Map<String, List<String[]>> blesses = new HashMap<String, List<String[]>>();
	private final Map<String, Set<String>> holidays = new HashMap<String, Set<String>>();

	@Override
	public synchronized void handle(Request request) throws IOException {
		Map<String, String> p = request.decrypted(KEY);
		if (p == null) {
			request.reply(403, "bad request");
			return;
		}
		switch (request.path) {
		case "/setbless.php":
			blessesOf(p.get("useridtarget")).add(new String[] { p.get("x"), p.get("y"), p.get("userid") });
			request.reply(200, "OK");
			break;
		case "/setblessleft.php":
			List<String[]> left = blessesOf(p.get("guid"));
			left.clear();
			for (int i = 1; i <= Integer.parseInt(p.get("cnt")); i++)
				left.add(new String[] { p.get("x" + i), p.get("y" + i), p.get("g" + i) });
			request.reply(200, "OK");
			break;
		case "/dracula_bless.php":
			holidays.computeIfAbsent(p.get("guid"), g -> new HashSet<String>()).add(p.get("holliday_id"));
			request.reply(200, "OK");
			break;
		case "/online_friends.php":
			if ("store".equals(p.get("action")))
				store(request, p);
			else if ("load".equals(p.get("action")))
				request.reply(200, load(p.get("guid"), p.get("current_guid")));
			else
				request.reply(400, "no action");
			break;
		default:
			request.reply(404, "not found");
		}
	}

	private List<String[]> blessesOf(String guid) {
		return blesses.computeIfAbsent(guid, g -> new ArrayList<String[]>());
	}

	private void store(Request request, Map<String, String> p) throws IOException {
		String guid = p.get("guid");
		String secret = secrets.putIfAbsent(guid, p.get("secret"));
		if (guid == null || (secret != null && !secret.equals(p.get("secret")))
				|| !String.valueOf(request.body.length).equals(p.get("size"))) {
			request.reply(200, "FAIL");
			return;
		}
		maps.put(guid, request.body);
		zipped.put(guid, "1".equals(p.get("zip")));
		request.reply(200, "OK");
	}

	private byte[] load(String guid, String viewer) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] map = maps.get(guid);
		if (map == null) {
			out.writeInt(0);
			return bytes.toByteArray();
		}
		List<String[]> city = blessesOf(guid);
		boolean liked = false;
		for (String[] b : city)
			liked |= b[2].equals(viewer);
		boolean invited = false;
		for (String[] b : blessesOf(viewer))
			invited |= b[2].equals(guid);
		byte[] name = ((zipped.get(guid) ? "zip:" : "") + "City of " + guid).getBytes(StandardCharsets.UTF_8);
		out.writeInt(map.length);
		out.writeByte(name.length);
		out.write(name);
		out.writeByte(invited ? 1 : 0);
		out.writeByte(liked ? 1 : 0);
		out.writeInt(holidays.getOrDefault(guid, new HashSet<String>()).size());
		out.writeInt(city.size());
		out.writeByte(city.size());
		for (String[] b : city) {
			out.writeInt(Integer.parseInt(b[0]));
			out.writeInt(Integer.parseInt(b[1]));
			out.writeInt((int) Long.parseLong(b[2]));
		}
		out.write(map);
		return bytes.toByteArray();
	}
}

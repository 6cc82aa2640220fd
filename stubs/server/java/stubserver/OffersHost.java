package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for offers.example: ourgames.php lists the games of stubs/server/ourgames.json (one game a line)
 * to an Android game among them, leaving out the asking game; /icons/NAME serves
 * stubs/server/icons/NAME.
 */
class OffersHost implements StubServer.Handler {
	private static final Path DIR = Paths.get("stubs", "server");

	@Override
	public void handle(Request request) throws IOException {
		if (request.path.equals("/ourgames.php")) {
			String asker = "\"package\":\"" + request.params.get("proj") + "\"";
			boolean known = false;
			StringBuilder data = new StringBuilder();
			for (String line : Files.readAllLines(DIR.resolve("ourgames.json"), StandardCharsets.UTF_8)) {
				line = line.trim().replaceAll(",$", "");
				if (!line.startsWith("{"))
					continue;
				if (line.contains(asker))
					known = true;
				else
					data.append(data.length() == 0 ? "" : ",").append(line);
			}
			if (!request.params.containsKey("mg") || !"android".equals(request.params.get("platform")) || !known)
				request.reply(200, "{\"error\":\"not a known android game\"}");
			else
				request.reply(200, "{\"data\":[" + data + "]}");
		} else if (request.path.matches("/icons/[\\w.-]+") && Files.isRegularFile(DIR.resolve(request.path.substring(1)))) {
			request.reply(200, Files.readAllBytes(DIR.resolve(request.path.substring(1))));
		} else {
			request.reply(404, "no page " + request.path);
		}
	}
}

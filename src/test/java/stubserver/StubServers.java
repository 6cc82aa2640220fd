package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in servers (stubs/server) once per JVM, as a child process that ends with this
 * JVM, and reads back the requests they answered.
 */
public final class StubServers {
	private StubServers() {}

	public static synchronized void start() {
		if (System.getProperty("stub.started") != null)
			return;
		try {
			File log = new File(System.getProperty("stub.log"));
			log.delete();
			ProcessBuilder builder = new ProcessBuilder(
					new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("stub.classes"), "stubserver.StubServer",
					System.getProperty("stub.ip"), System.getProperty("stub.keystore"), "changeit", log.getPath());
			builder.redirectErrorStream(true);
			final Process process = builder.start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String line = out.readLine();
			if (line == null || !line.startsWith("stub server ready"))
				throw new IllegalStateException("stand-in servers did not start: " + line);
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			System.setProperty("stub.started", "true");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The requests answered so far, one line each: host, method, path and query, body, answer. */
	public static List<String> log() {
		try {
			File log = new File(System.getProperty("stub.log"));
			return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The logged requests that contain the given text. */
	public static List<String> requests(String text) {
		List<String> result = new ArrayList<String>();
		for (String line : log())
			if (line.contains(text))
				result.add(line);
		return result;
	}
}

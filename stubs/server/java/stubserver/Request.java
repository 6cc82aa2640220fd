package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** One request to the stand-in: host, path, parameters and body, and its reply. */
class Request {
	final HttpExchange exchange;
	final String host;
	final String method;
	final String path;
	final String rawQuery;
	final byte[] body;
	/** Query and form parameters together. */
	final Map<String, String> params = new HashMap<String, String>();
	int status;
	String answer = "";

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		String h = exchange.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getPath();
		rawQuery = exchange.getRequestURI().getRawQuery();
		body = exchange.getRequestBody().readAllBytes();
		parse(rawQuery, params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(new String(body, StandardCharsets.ISO_8859_1), params);
	}

	/** Parses name=value pairs joined by &, URL-decoded. */
	static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Undoes SDLMain.encrypt on the `a` parameter (Base64 of the text XORed with the key) and
	 * parses the plain text's pairs; null when there is no `a` or the key does not fit: "sanity=1"
	 * shows it fits, and a text without it must at least be printable.
	 */
	Map<String, String> decrypted(String key) {
		String a = params.get("a");
		if (a == null)
			return null;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(a.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] ^= k[i % k.length];
		String plain = new String(data, StandardCharsets.UTF_8);
		Map<String, String> result = new HashMap<String, String>();
		parse(plain, result);
		boolean printable = plain.chars().allMatch(c -> c >= 0x20 && c < 0x7f);
		return "1".equals(result.get("sanity")) || (printable && !result.containsKey("sanity")) ? result : null;
	}

	void reply(int code, String text) throws IOException {
		send(code, text.getBytes(StandardCharsets.UTF_8), text);
	}

	void reply(int code, byte[] data) throws IOException {
		send(code, data, "(" + data.length + " bytes)");
	}

	private void send(int code, byte[] data, String logged) throws IOException {
		status = code;
		answer = logged;
		StubServer.log(this);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}

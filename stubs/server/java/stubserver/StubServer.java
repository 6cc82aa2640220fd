package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls on fixed hosts, which can't be reached here. One plain
 * JVM process serves HTTP on port 80 and HTTPS on port 443 of one loopback address; a hosts file
 * points the hosts' names at that address. The handler is chosen by the Host header, every request is
 * appended to the log file before it is answered, and the process ends when its standard input closes, that
 * is when the process that started it ends.
 *
 * Usage: StubServer address keystore password logfile
 */
public class StubServer {

	/** The handler of each host name. */
	static final Map<String, Handler> HOSTS = new HashMap<String, Handler>();

	static {
		// Each host's handler registers here.
		HOSTS.put("mobile.example", new SdkHost());
		HOSTS.put("apipush.example", new PushApiHost());
		HOSTS.put("game-server.example", new GameServerHost());
		HOSTS.put("game-api.example", new GameApiHost());
		HOSTS.put("validator.example", new ValidatorHost());
		HOSTS.put("notifications.example", new NotificationsHost());
		HOSTS.put("payments.example", new PaymentsHost());
		HOSTS.put("stats.example", new StatsHost());
		HOSTS.put("offers.example", new OffersHost());
		HOSTS.put("api.twitter.com", new TwitterHost());
		HOSTS.put("pushstats.example", new PushStatsHost());
		HOSTS.put("api.intel.com", new IntelHost());
	}

	private static PrintWriter log;

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args[0]);
		log = new PrintWriter(new FileWriter(args[3], true), true);

		HttpServer http = HttpServer.create(new InetSocketAddress(address, 0), 50);
		http.createContext("/", StubServer::dispatch);
		http.start();
		relay(new ServerSocket(80, 50, address), new InetSocketAddress(address, http.getAddress().getPort()));

		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keys.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::dispatch);
		https.start();

		System.out.println("stub server ready on " + address.getHostAddress());
		System.out.flush();
		while (System.in.read() >= 0) {
			// runs until the starting process goes away
		}
		System.exit(0);
	}

	/**
	 * Port 80 passes each connection on to the HTTP server, with the request line's leading "//"
	 * made "/" (the JDK server reads "//page" as a host and finds no page) and the connection
	 * closed after one request, so that each request line passes here.
	 */
	private static void relay(ServerSocket port, InetSocketAddress server) {
		new Thread(() -> {
			while (true) {
				try {
					Socket client = port.accept();
					new Thread(() -> {
						try (Socket upstream = new Socket(server.getAddress(), server.getPort())) {
							InputStream in = client.getInputStream();
							StringBuilder line = new StringBuilder();
							int c;
							while ((c = in.read()) >= 0 && c != '\n')
								line.append((char) c);
							OutputStream out = upstream.getOutputStream();
							out.write((line.toString().replaceFirst(" //+", " /") + "\nConnection: close\r\n")
									.getBytes(StandardCharsets.ISO_8859_1));
							Thread pipe = new Thread(() -> {
								try {
									in.transferTo(out);
								} catch (IOException e) {
									// the connection ended
								}
							});
							pipe.start();
							upstream.getInputStream().transferTo(client.getOutputStream());
							client.close();
						} catch (IOException e) {
							// the connection ended
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		Handler handler = HOSTS.get(request.host);
		try {
			if (handler == null)
				request.reply(404, "no stand-in for host " + request.host);
			else
				handler.handle(request);
		} catch (RuntimeException e) {
			request.reply(500, e.toString());
		}
	}

	/** Logs a request with its answer; called before the answer is sent. */
	static void log(Request request) {
		synchronized (log) {
			log.println(request.host + " " + request.method + " " + request.path
					+ (request.rawQuery == null ? "" : "?" + request.rawQuery)
					+ " body=" + new String(request.body, StandardCharsets.ISO_8859_1).replace('\n', ' ')
					+ " -> " + request.status + " " + request.answer.replace('\n', ' '));
		}
	}

	/** Answers the requests of one host. */
	interface Handler {
		void handle(Request request) throws IOException;
	}
}

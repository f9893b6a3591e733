/* Stand-in for the publisher's stats server (http://stats.publisher.example/app_resources/), which can't be had here.
 * Start it from the project's root with `java stubs/PublisherServer.java`; it listens on port 80 of this machine,
 * and the app reaches it through the hosts file stubs/hosts.
 * log_market_stat.php prints each posted stat; check_for_updates.php answers from the table in stubs/updates.csv. */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PublisherServer {
	static final Path TABLE = Path.of("stubs", "updates.csv");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/app_resources/log_market_stat.php", exchange -> {
			Map<String, String> stat = fields(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			System.out.println("stat: os=" + stat.get("os") + " osv=" + stat.get("osv") + " d=" + stat.get("d")
					+ " a=" + stat.get("a") + " av=" + stat.get("av") + " i=" + stat.get("i"));
			reply(exchange, "");
		});
		server.createContext("/app_resources/check_for_updates.php", exchange -> {
			Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
			reply(exchange, checkForUpdates(query.get("app"), query.get("v")));
		});
		server.start();
		System.out.println("publisher stand-in listening on 127.0.0.1:80");
	}

	/** "current" when version is the app's newest, its download link when older, "fail" for an unknown app. */
	static String checkForUpdates(String app, String version) throws IOException {
		for (String line : Files.readAllLines(TABLE, UTF_8)) {
			String[] row = line.split(",", 3);
			if (row.length == 3 && row[0].equals(app)) {
				try {
					return isOlder(version, row[1]) ? row[2] : "current";
				} catch (NumberFormatException e) {
					return "fail";
				}
			}
		}
		return "fail";
	}

	static boolean isOlder(String version, String newest) {
		String[] a = String.valueOf(version).split("\\."), b = newest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	static Map<String, String> fields(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : String.valueOf(form).split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return fields;
	}

	static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

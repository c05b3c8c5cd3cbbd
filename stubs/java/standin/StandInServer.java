/*
 * Stand-in for the game's data server (http://data.example/...) and MailChimp's API server, which
 * can't be had here: one local HTTP server, reached through the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=port(). It serves the files of a folder by their
 * path (GET with their length, HEAD with the length alone, 404 for a missing file) and answers
 * MailChimp's listSubscribe (API 1.3, JSON output) for any *.api.mailchimp.com host, keeping each
 * list's addresses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StandInServer {
	private final HttpServer server;
	private final File folder;
	private final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();

	public StandInServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public synchronized Set<String> subscribers(String listId) {
		return new LinkedHashSet<String>(lists.getOrDefault(listId, Set.of()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.endsWith(".api.mailchimp.com")) {
			send(exchange, 200, mailChimp(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
			return;
		}
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			exchange.sendResponseHeaders(200, -1);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
		exchange.close();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	// listSubscribe's answer: true, or MailChimp's error object with its code
	private synchronized String mailChimp(Map<String, String> params) {
		String email = params.getOrDefault("email_address", "");
		String listId = params.get("id");
		if (!"listSubscribe".equals(params.get("method")))
			return error(-32601, "Invalid method: " + params.get("method"));
		if (params.get("apikey") == null || listId == null)
			return error(-90, "You must specify an apikey and a list id");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return error(502, "Invalid Email Address: " + email);
		if (!lists.computeIfAbsent(listId, id -> new LinkedHashSet<String>()).add(email))
			return error(214, email + " is already subscribed to list " + listId);
		return "true";
	}

	private static String error(int code, String message) {
		return "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"code\":" + code + "}";
	}
}

/*
 * Stand-in for the game's data server (https://data.example/...) and MailChimp's API server, which
 * can't be had here: a local HTTP server, reached through the JVM settings http.proxyHost=127.0.0.1
 * and http.proxyPort=port(), and a local HTTPS server for data.example, reached through the proxy
 * settings https.proxyHost=127.0.0.1 and https.proxyPort=tunnelPort(), whose certificate, made
 * with the JDK's keytool at the start, clientSockets() trusts. Over HTTPS alone it serves the files
 * of a folder by their path (GET with their length, HEAD with the length alone, 404 for a missing
 * file); it answers MailChimp's listSubscribe (API 1.3, JSON output) for any *.api.mailchimp.com
 * host, keeping each list's addresses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
	private final HttpServer server;
	private final HttpsServer tls;
	private final ServerSocket tunnel;
	private final SSLContext context;
	private final File folder;
	private final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();

	public StandInServer(File folder) throws Exception {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		context = selfSigned("data.example");
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		tls.createContext("/", this::handle);
		tls.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::acceptTunnels);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	public SSLSocketFactory clientSockets() {
		return context.getSocketFactory();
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
		if (!(exchange instanceof HttpsExchange) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			exchange.sendResponseHeaders(200, -1);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
		exchange.close();
	}

	// a key pair and a certificate for the host, made by keytool; the context trusts that certificate
	private static SSLContext selfSigned(String host) throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		char[] password = "standin".toCharArray();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
				"-alias", host, "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance(store, password);
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptTunnels() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				daemon(() -> connect(client));
			}
		} catch (IOException e) {
			// the tunnel socket closed
		}
	}

	// one CONNECT, whatever host it names: reads the request to its blank line, answers 200 and
	// then pipes both ways between the client and the HTTPS server
	private void connect(Socket client) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b)
				if ((b = in.read()) < 0)
					return;
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> {
				try {
					in.transferTo(target.getOutputStream());
					target.shutdownOutput();
				} catch (IOException e) {
					// either side closed
				}
			});
			target.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// either side closed
		}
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

/*
 * Stand-in for the OSS store and the statistics server, which can't be had here: a small HTTP
 * server on this machine. GET <bucket>/<object> serves that file under the folder it is given
 * ("Range: bytes=N-" gives 206 and the rest from N; a missing object 404); a POST is answered 200
 * and its form fields are printed and kept. The app reaches it through the JVM's http.proxyHost /
 * http.proxyPort settings (use()), so requests arrive in absolute form.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
	private final File root;
	private final HttpServer server;
	/** The form fields of each POST, in order. */
	public final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

	public StoreServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				if ("POST".equals(exchange.getRequestMethod()))
					post(exchange);
				else
					get(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** Points the app's OSS and statistics addresses at this server. */
	public StoreServer use() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void get(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches())
			start = Long.parseLong(matcher.group(1));
		long length = file.length() - start;
		if (start > 0 && length <= 0) {
			exchange.sendResponseHeaders(416, -1);
			return;
		}
		if (start > 0)
			exchange.getResponseHeaders().add("Content-Range",
					"bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r");
				OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		}
	}

	private void post(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		synchronized (posts) {
			posts.add(fields);
		}
		System.out.println("statistics " + exchange.getRequestURI() + " " + fields);
		exchange.sendResponseHeaders(200, -1);
	}
}

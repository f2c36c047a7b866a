package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the content delivery network (gw.cdn.example and img1..4.daily.cdn.example, HTTP on
 * port 80 of 127.0.0.3; stubs/hosts), which can't be had here. It serves, under /tfscom/, the files
 * put into it (the gateway stand-in publishes config contents and API-cache details here), byte for
 * byte; repeated slashes in a path count as one, as on common web servers. Anything else is 404.
 */
public class CdnServer {
	public static final String HOST = "gw.cdn.example";

	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final CopyOnWriteArrayList<String> served = new CopyOnWriteArrayList<String>();
	private HttpServer http;
	private ExecutorService pool;

	/** Puts a file at path (below /tfscom). */
	public void put(String path, byte[] content) {
		files.put(normalize(path), content);
	}

	/** The paths asked for so far (below /tfscom), in order, with the host asked. */
	public CopyOnWriteArrayList<String> served() {
		return served;
	}

	/** Listens on 127.0.0.3:80, where stubs/hosts points the CDN's names. */
	public CdnServer start() throws IOException {
		return start(new InetSocketAddress(InetAddress.getByName("127.0.0.3"), 80));
	}

	public CdnServer start(InetSocketAddress address) throws IOException {
		http = HttpServer.create(address, 50);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = normalize(exchange.getRequestURI().getPath());
				byte[] body = null;
				if (path.startsWith("/tfscom/")) {
					path = path.substring("/tfscom".length());
					served.add(exchange.getRequestHeaders().getFirst("Host") + " " + path);
					body = files.get(path);
				}
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		http.start();
		return this;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	private static String normalize(String path) {
		return ("/" + path).replaceAll("/{2,}", "/");
	}
}

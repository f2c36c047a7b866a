package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the push client's log server, which can't be had here: the envs' log upload address
 * (http://push.example:8080/pushlogsrv and the other push*.example hosts; stubs/hosts points them at
 * 127.0.0.1). Own code, written from its caller (the push client's LogFileOperator): a POST to
 * /pushlogsrv?name=FILE is kept as FILE in the data folder and answered 200 "ok"; a POST without a
 * plain file name is 400, anything else 404.
 */
public class PushLogServer {

	public static final String DEFAULT_DATA = "target/pushlog-data";

	private final File dir;
	private HttpServer http;
	private ExecutorService pool;

	private PushLogServer(File dir) {
		this.dir = dir;
	}

	/** Port 8080, data in target/pushlog-data. */
	public static PushLogServer start() {
		return start(8080, new File(DEFAULT_DATA));
	}

	public static PushLogServer start(int port, File dataDir) {
		PushLogServer s = new PushLogServer(dataDir);
		try {
			dataDir.mkdirs();
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
			s.pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "pushlog-http");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.pool);
			s.http.createContext("/", s::handle);
			s.http.start();
		} catch (IOException e) {
			s.stop();
			throw new UncheckedIOException(e);
		}
		return s;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/** java -cp target/classes backend.PushLogServer [port dataDir] */
	public static void main(String[] args) {
		PushLogServer s = args.length >= 2 ? start(Integer.parseInt(args[0]), new File(args[1])) : start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("push log server: http " + s.http.getAddress() + ", data " + s.dir.getAbsolutePath());
	}

	/** Where the uploaded files are kept, each under its name. */
	public File dataDir() {
		return dir;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String query = ex.getRequestURI().getRawQuery();
			String name = query != null && query.startsWith("name=")
					? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8.name()) : null;
			if (!"POST".equals(ex.getRequestMethod()) || !"/pushlogsrv".equals(ex.getRequestURI().getPath())) {
				reply(ex, 404, "not found");
			} else if (name == null || name.startsWith(".") || !new File(name).getName().equals(name)) {
				reply(ex, 400, "name is not a file name");
			} else {
				try (InputStream in = ex.getRequestBody()) {
					Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				reply(ex, 200, "ok");
			}
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

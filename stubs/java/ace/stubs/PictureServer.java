// Stand-in picture server for tests and local runs; not the real server.
package ace.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET /res/pic<platformId>/<code>.png from <folder>/<code>.png, as
 * ace.board.PictureDownloadThread asks for it. Anything else is 404.
 */
public final class PictureServer {

	// platformId is "1_o" for the shipped client; codes are four letters or digits
	private static final Pattern PATH = Pattern.compile("/res/pic[0-9A-Za-z_]+/([0-9a-z]{4})\\.png");

	private final HttpServer server;

	private final Path folder;

	public PictureServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			Matcher m = PATH.matcher(ex.getRequestURI().getPath());
			Path file = null;
			if (ex.getRequestMethod().equals("GET") && m.matches()) {
				file = folder.resolve(m.group(1) + ".png");
			}
			if (file == null || !Files.isRegularFile(file)) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/pic");
		PictureServer s = new PictureServer(port, folder);
		s.start();
		System.out.println("Stand-in picture server on http://127.0.0.1:" + s.port() + "/res/pic1_o/ from " + folder.toAbsolutePath());
	}
}

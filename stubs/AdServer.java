// Stand-in for the ad server, which is not rebuilt here: a plain loopback server that answers the
// library's requests from JSON files, for the README's example and for trying the library.
// Run: java stubs/AdServer.java PORT FOLDER
//   /house/impress, /adpack/request, /adpack/ncpi answer FOLDER/<last path segment>/<ax_key>/<ad_shape>.json,
//   404 where there is none; /house/click answers 200. Each request's path and query is printed.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
	private static final List<String> ANSWERED = List.of("/house/impress", "/adpack/request", "/adpack/ncpi");

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			System.out.println(path + "?" + uri.getRawQuery());
			int status = path.equals("/house/click") ? 200 : 404;
			byte[] body = new byte[0];
			Map<String, String> query = parse(uri.getRawQuery());
			String axKey = query.get("ax_key"), adShape = query.get("ad_shape");
			if (ANSWERED.contains(path) && axKey != null && adShape != null && (axKey + adShape).matches("[\\w-]+")) {
				Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1)).resolve(axKey).resolve(adShape + ".json");
				if (Files.isRegularFile(file)) {
					status = 200;
					body = Files.readAllBytes(file);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Ad server stand-in on " + server.getAddress() + " serving " + folder);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return values;
	}
}

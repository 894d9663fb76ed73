package com.admixer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A loopback ad server for the tests: each answer is set per path and ax_key, anything else gets
 * 404, and every request is recorded. The library reads the server's address once, so the tests'
 * Application starts the server before any test runs.
 */
public final class TestServer {
	public static class App extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// Calling url() forces this class to load, and its static block does the work.
			url();
		}
	}

	public static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final Map<String, String[]> answers = new ConcurrentHashMap<>();
	private static final HttpServer server;

	static {
		try {
			// Port 0 picks a free port, and backlog 0 means the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(path + "?" + query);
			// The key is the path, a space, then the ax_key value as sent, still URL-encoded.
			String[] answer = answers.get(path + " " + param(query, "ax_key"));
			byte[] body = (answer == null ? "" : answer[1]).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body. Paths without an answer get 404.
			exchange.sendResponseHeaders(answer == null ? 404 : Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// This must run before Common loads, because Common reads the property only once.
		System.setProperty("ad.server", url());
	}

	public static String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void answer(String path, String axKey, Object json) {
		answer(path, axKey, 200, json.toString());
	}

	public static void answer(String path, String axKey, int status, String body) {
		// A later answer for the same path and key replaces the earlier one.
		answers.put(path + " " + axKey, new String[] {Integer.toString(status), body});
	}

	/**
	 * The last request to that path, as path?query; null when there is none.
	 */
	public static String lastRequest(String path) {
		String last = null;
		for (String request : requests)
			if (request.startsWith(path + "?"))
				last = request;
		return last;
	}

	public static String param(String query, String name) {
		if (query != null)
			for (String pair : query.substring(query.indexOf('?') + 1).split("&"))
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
		return null;
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass runs the posted main-thread work, because completions arrive through the
			// main looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

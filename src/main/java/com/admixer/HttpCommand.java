package com.admixer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET on a background thread whose answer is not read, such as a click report.
 */
public class HttpCommand extends Command {
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void execute() {
		// The URL is copied before the thread starts, so a later setUrl does not change this
		// request.
		final String requestUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				request(requestUrl);
				// This completes even when the request failed; any outcome is only what request()
				// recorded.
				complete(0);
			}
		}).start();
	}

	/**
	 * Runs on the background thread. Here the status is only logged.
	 */
	void request(String requestUrl) {
		try {
			HttpURLConnection connection = open(requestUrl);
			Logger.writeLog(Logger.LogLevel.Debug, "HTTP " + connection.getResponseCode() + " : " + requestUrl);
			connection.disconnect();
		} catch (IOException e) {
			Logger.writeLog(Logger.LogLevel.Warn, "Request failed : " + e);
		}
	}

	static HttpURLConnection open(String requestUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
		// Ten-second connect and read timeouts, so a stalled server ends as an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection;
	}
}

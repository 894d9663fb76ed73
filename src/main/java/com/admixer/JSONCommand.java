package com.admixer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP GET on a background thread whose answer must be a JSON object. Once completed,
 * getErrorCode() is 0 and getBody() holds the object, or getErrorCode() is non-zero (1 no ad
 * server set, 2 connection failed, 3 not a JSON object, else the HTTP status) and getErrorMsg()
 * says why.
 */
public class JSONCommand extends HttpCommand {
	/**
	 * These are written on the request thread before complete() posts, and read in the completion.
	 */
	private int errorCode;
	private String errorMsg;
	private JSONObject body;

	public JSONCommand(Context context, String url) {
		setUrl(url);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public JSONObject getBody() {
		return body;
	}

	@Override
	void request(String requestUrl) {
		// While ad.server is unset, every request fails with 1, even a request to a full URL of
		// its own.
		if (Common.AD_SERVER == null) {
			fail(1, "No ad server set (system property ad.server)");
			return;
		}
		String text;
		try {
			HttpURLConnection connection = open(requestUrl);
			int status = connection.getResponseCode();
			// Any status but 200 is an error, and the status itself is the code; HTTP statuses are
			// at least 100, so they never clash with 1 to 3.
			if (status != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				fail(status, "HTTP status " + status);
				return;
			}
			text = read(connection.getInputStream());
			connection.disconnect();
		} catch (IOException e) {
			fail(2, "Connection failed : " + e);
			return;
		}
		try {
			// A body that is valid JSON but not an object, such as an array, also fails with 3.
			body = new JSONObject(text);
		} catch (JSONException e) {
			fail(3, "Invalid JSON : " + e.getMessage());
		}
	}

	private void fail(int code, String message) {
		errorCode = code;
		errorMsg = message;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop reads until read returns -1; it returns 0 only for an empty buffer, which
			// this one never is.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			// The body is decoded as UTF-8, whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}

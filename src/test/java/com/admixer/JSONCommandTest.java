/*
 * Checks JSONCommand's error codes against TestServer answers and a refused connection, and checks
 * that a cancelled DelayedCommand never reaches its listener.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JSONCommandTest {

	/**
	 * The listener fires only on the main looper, which waitFor keeps idling, so done turns true
	 * there.
	 */
	private JSONCommand run(String url) {
		JSONCommand command = new JSONCommand(RuntimeEnvironment.getApplication(), url);
		boolean[] done = {false};
		command.setOnCommandResult(c -> done[0] = true);
		command.execute();
		TestServer.waitFor(() -> done[0]);
		return command;
	}

	@Test
	public void errorsSayWhatWentWrong() throws Exception {
		TestServer.answer("/json", "ok", 200, "{\"a\":1}");
		TestServer.answer("/json", "text", 200, "not json");
		TestServer.answer("/json", "down", 500, "{}");

		JSONCommand ok = run(TestServer.url() + "/json?ax_key=ok");
		assertEquals(0, ok.getErrorCode());
		assertEquals(1, ok.getBody().getInt("a"));

		JSONCommand text = run(TestServer.url() + "/json?ax_key=text");
		// Status 200 with text that is not a JSON object gives code 3 and leaves the body null.
		assertEquals(3, text.getErrorCode());
		assertNull(text.getBody());

		JSONCommand down = run(TestServer.url() + "/json?ax_key=down");
		assertEquals(500, down.getErrorCode());
		assertEquals("HTTP status 500", down.getErrorMsg());

		int closedPort;
		// Binding port 0 gets a free port, which is closed again at once, so connecting to it is
		// refused and gives code 2.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JSONCommand refused = run("http://127.0.0.1:" + closedPort + "/json");
		assertEquals(2, refused.getErrorCode());
		assertTrue(refused.getErrorMsg().startsWith("Connection failed"));
	}

	@Test
	public void cancelledCommandNeverCompletes() throws Exception {
		DelayedCommand command = new DelayedCommand(1000);
		boolean[] done = {false};
		command.setOnCommandResult(c -> done[0] = true);
		command.execute();
		// cancel() sets the flag before the posted completion runs. Idling two seconds passes the
		// 1000 ms delay, so without the flag the listener would have fired.
		command.cancel();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(done[0]);
	}
}

/*
 * Tests the house interstitial, which loads through loadInterstitialAd and reports message what
 * codes to a Handler. It sends 3 then 7 when the ad is shown full screen, 4 on a failed request,
 * and 5 after closing. While the ad is shown the activity is switched to portrait, and the earlier
 * orientation is put back on close.
 */
package com.admixer.core;

import static com.admixer.TestServer.answer;
import static com.admixer.TestServer.lastRequest;
import static com.admixer.TestServer.param;
import static com.admixer.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdViewTest {
	/**
	 * Only the what codes are kept, in arrival order.
	 */
	private final List<Integer> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private InterstitialAdView load(String appCode) throws Exception {
		InterstitialAdView adView = new InterstitialAdView(activity);
		adView.setAdConfig(new JSONObject().put("app_code", appCode).put("name", "house"));
		adView.loadInterstitialAd(activity, handler);
		return adView;
	}

	@Test
	public void interstitialShowsFullScreenAndCloses() throws Exception {
		answer("/house/impress", "full1", new JSONObject().put("ad_shape", "1").put("ad_cd", "cd1")
				.put("ad_url", "http://img.test/full.png").put("image_mode", 1));
		// Landscape is requested first, so the switch to portrait and its restoring can both be
		// seen.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		load("full1");
		waitFor(() -> messages.contains(7));
		assertEquals("interstitial", param(lastRequest("/house/impress"), "ad_shape"));
		assertEquals(List.of(3, 7), messages);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// The view with id 100 in the dialog is the close control.
		dialog.findViewById(100).performClick();
		waitFor(() -> messages.contains(5));
		assertFalse(dialog.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void failedRequestGivesMessage4AndStopLeavesTheOrientation() throws Exception {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The 404 for nobody gives message 4. Stopping after that must not change the landscape
		// request.
		InterstitialAdView adView = load("nobody");
		waitFor(() -> messages.contains(4));
		adView.stop();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}

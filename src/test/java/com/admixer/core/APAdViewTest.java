/*
 * Tests the pack banner view, which takes its listener, frame rect and options through commands 1
 * to 3, requests an ad, lays out the returned page and opens clicked links. The tests check the
 * request parameters, the loaded HTML and layout, and that only link loads after a touch count as
 * clicks. They also cover the data commands 5 and 6, clearing with command 4, and the error and
 * ncpi paths.
 */
package com.admixer.core;

import static com.admixer.TestServer.answer;
import static com.admixer.TestServer.lastRequest;
import static com.admixer.TestServer.param;
import static com.admixer.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APAdViewTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PackAds listener = new PackAds();

	/**
	 * The 320 by 50 rect gives the request width. Command 3 with the options starts the request,
	 * which is answered asynchronously.
	 */
	private APAdView load(JSONObject options) {
		APAdView view = new APAdView(app);
		view.sendCommand(1, listener, null);
		view.sendCommand(2, new Rect(0, 0, 320, 50), null);
		view.sendCommand(3, options, null);
		return view;
	}

	@Test
	public void packBannerShowsThePageAndOpensClicks() throws Exception {
		answer("/adpack/request", "pack1", PackAds.answer("band", 1));
		// With banner_height proportional and proportion 20, the requested height is expected to
		// be 94 instead of the rect's 50, while the width stays 320.
		APAdView view = load(new JSONObject().put("app_code", "pack1").put("image_mode", 2)
				.put("banner_height", "proportional").put("proportion", 20));
		waitFor(() -> listener.events.contains("onReceivedAd"));

		String query = lastRequest("/adpack/request");
		assertEquals("banner", param(query, "ad_shape"));
		assertEquals("320", param(query, "width"));
		assertEquals("94", param(query, "height"));
		APAdWebView web = (APAdWebView) view.getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("page 1"));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// The page web view is aligned to the parent bottom, and ext_color FF8000 from the answer
		// becomes the background colour 255, 128, 0.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) view.getBackground()).getColor());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link load before any touch is not overridden. After an ACTION_UP touch the same URL is
		// taken over, reported as onClickedAd and started as an activity with that URL as data.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://landing.test/1"));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://landing.test/1"));
		assertTrue(listener.events.contains("onClickedAd"));
		assertEquals("http://landing.test/1", shadowOf(app).getNextStartedActivity().getDataString());

		// Command 5 returns the answer JSON, command 6 a non-negative number as a string, and
		// command 4 removes the page view.
		assertEquals("adpacker", ((JSONObject) view.sendCommand(5, null, null)).getString("ssp_adnet"));
		assertTrue(Long.parseLong((String) view.sendCommand(6, null, null)) >= 0);
		view.sendCommand(4, null, null);
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void refusedRequestGivesTheErrorAndRtbType2AsksNcpi() throws Exception {
		// An app code with no answer gives HTTP 404 as onFailedToReceiveAd. rtb_type 2 sends a
		// request to /adpack/ncpi whose ax_key is the app code.
		load(new JSONObject().put("app_code", "nobody").put("image_mode", 0));
		waitFor(() -> listener.events.contains("onFailedToReceiveAd 404 HTTP status 404"));

		load(new JSONObject().put("app_code", "ncpi").put("image_mode", 0).put("rtb_type", 2));
		waitFor(() -> lastRequest("/adpack/ncpi") != null);
		assertEquals("ncpi", param(lastRequest("/adpack/ncpi"), "ax_key"));
	}
}

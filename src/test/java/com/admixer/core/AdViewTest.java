/*
 * Tests the house AdView, which reports to a Handler by message what codes. Each test registers an
 * answer for an app code on /house/impress, starts a view whose config names house, and waits on
 * the last message. Message 1 comes after a shown or loaded ad, 2 on failure with the code in arg1
 * and the text in obj, and 6 after a click. The answer's ad_shape and code_type pick the class of
 * the child view.
 */
package com.admixer.core;

import static com.admixer.TestServer.answer;
import static com.admixer.TestServer.lastRequest;
import static com.admixer.TestServer.param;
import static com.admixer.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies the message because the looper recycles the dispatched one
			// after handleMessage returns, which would otherwise clear arg1 and obj.
			messages.add(Message.obtain(msg));
		}
	};

	/**
	 * Only ad_shape and code_type vary between tests. The image, landing, rich text and html
	 * fields are the same for every answer.
	 */
	private static JSONObject houseAd(String adShape, String codeType) throws Exception {
		return new JSONObject().put("ad_shape", adShape).put("ad_cd", "cd7").put("code_type", codeType)
				.put("ad_url", "http://img.test/banner.png").put("landing_url", "http://landing.test/").put("image_mode", 0)
				.put("full_screen_text", "<b>rich</b>").put("html", new JSONObject().put("html_code", "<i>rtb</i>"));
	}

	private AdView startBanner(String appCode, boolean loadOnly) throws Exception {
		AdView adView = new AdView(RuntimeEnvironment.getApplication());
		adView.setAdConfig(new JSONObject().put("app_code", appCode).put("name", "house").put("load_only", loadOnly));
		adView.start(handler);
		return adView;
	}

	private int lastWhat() {
		// 0 means no message yet, so waits on a real what code cannot pass early.
		return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).what;
	}

	@Test
	public void houseBannerShowsTheAdAndReportsItsClick() throws Exception {
		answer("/house/impress", "banner1", houseAd("1", "general"));
		answer("/house/click", "banner1", 200, "");
		AdView adView = startBanner("banner1", false);
		waitFor(() -> lastWhat() == 1);

		String query = lastRequest("/house/impress");
		assertEquals("banner", param(query, "ad_shape"));
		assertEquals("320", param(query, "width"));
		// A banner request carries the 320 by 50 size. The general code type yields a BannerAdView
		// whose page embeds the image URL and the landing link.
		assertEquals("50", param(query, "height"));
		BannerAdView banner = (BannerAdView) adView.getChildAt(0);
		String page = shadowOf(banner).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("src=\"http://img.test/banner.png\""));
		assertTrue(page.contains("href=\"http://landing.test/\""));

		Application app = RuntimeEnvironment.getApplication();
		// Loading the landing URL is overridden and the URL is started as an activity. Then
		// message 6 follows, along with a click report carrying the answer's ad_cd.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://landing.test/"));
		assertEquals("http://landing.test/", shadowOf(app).getNextStartedActivity().getDataString());
		waitFor(() -> lastWhat() == 6);
		waitFor(() -> lastRequest("/house/click") != null);
		assertEquals("cd7", param(lastRequest("/house/click"), "ad_cd"));
	}

	@Test
	public void unknownAppCodeGivesMessage2() throws Exception {
		// nobody has no registered answer, so the request fails with HTTP 404.
		startBanner("nobody", false);
		waitFor(() -> lastWhat() == 2);
		assertEquals(404, messages.get(0).arg1);
		assertEquals("HTTP status 404", messages.get(0).obj);
	}

	@Test
	public void loadOnlyWaitsForDisplayAd() throws Exception {
		answer("/house/impress", "banner2", houseAd("1", "general"));
		// With load_only true, message 1 arrives but no child is added until displayAd, which
		// returns true and adds the BannerAdView.
		AdView adView = startBanner("banner2", true);
		waitFor(() -> lastWhat() == 1);
		assertEquals(0, adView.getChildCount());
		assertTrue(adView.displayAd());
		assertTrue(adView.getChildAt(0) instanceof BannerAdView);
	}

	@Test
	public void answerPicksTheItemView() throws Exception {
		// ad_shape 2 with html gives a RichAdView, ad_shape 1 with html gives an RTBAdView, and an
		// answer holding only ad_shape fails as -1 Invalid Protocol.
		answer("/house/impress", "rich", houseAd("2", "html"));
		answer("/house/impress", "rtb", houseAd("1", "html"));
		answer("/house/impress", "broken", new JSONObject().put("ad_shape", "1"));
		AdView rich = startBanner("rich", false);
		waitFor(() -> rich.getChildCount() == 1);
		assertTrue(rich.getChildAt(0) instanceof RichAdView);
		AdView rtb = startBanner("rtb", false);
		waitFor(() -> rtb.getChildCount() == 1);
		assertTrue(rtb.getChildAt(0) instanceof RTBAdView);

		// Cleared so the failure is the first message read.
		messages.clear();
		startBanner("broken", false);
		waitFor(() -> lastWhat() == 2);
		assertEquals(-1, messages.get(0).arg1);
		assertEquals("Invalid Protocol", messages.get(0).obj);
	}

	@Test
	public void serialReachesAdDataWithoutExtColor() throws Exception {
		// The answer's iserial is copied into the adData object passed in the config, even though
		// the answer has no ext_color.
		answer("/house/impress", "serial", houseAd("1", "general").put("iserial", "s9"));
		JSONObject adData = new JSONObject();
		AdView adView = new AdView(RuntimeEnvironment.getApplication());
		adView.setAdConfig(new JSONObject().put("app_code", "serial").put("name", "house").put("adData", adData));
		adView.start(handler);
		waitFor(() -> lastWhat() == 1);
		assertEquals("s9", adData.opt("iserial"));
	}
}

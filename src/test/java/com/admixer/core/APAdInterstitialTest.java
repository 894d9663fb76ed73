/*
 * Exercises the full-screen pack ad through the same numbered commands as the half ad: PackAds
 * loads a two-page frontfull answer and shows it. The tests then check the request's ad_shape and
 * interstitial_ad_type, the paging, the delayed close button, and the popup buttons with their
 * events. They also check showing without a listener, and that stopping before showing leaves the
 * activity's orientation alone. The first Button in the dialog moves to the next page and the
 * first ImageButton closes it.
 */
package com.admixer.core;

import static com.admixer.TestServer.lastRequest;
import static com.admixer.TestServer.param;
import static com.admixer.TestServer.waitFor;
import static com.admixer.core.PackAds.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.admixer.TestServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class APAdInterstitialTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final PackAds listener = new PackAds();

	private APAdInterstitial show(String appCode, JSONObject options) throws Exception {
		APAdInterstitial ad = new APAdInterstitial();
		// frontfull is the imp_type PackAds puts in the answer, while the request itself is
		// expected to carry ad_shape interstitial.
		listener.show(ad::sendCommand, activity, "frontfull", appCode, options);
		return ad;
	}

	@Test
	public void interstitialPagesAndCloses() throws Exception {
		APAdInterstitial ad = show("full2", new JSONObject());
		String query = lastRequest("/adpack/request");
		assertEquals("interstitial", param(query, "ad_shape"));
		assertEquals("basic", param(query, "interstitial_ad_type"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(listener.events.contains("onDisplayedAd"));

		Button next = find(Button.class).get(0);
		assertEquals(View.VISIBLE, next.getVisibility());
		// The local is named page2 because the view tagged page1 holds the second page. It stays
		// INVISIBLE until next is clicked, and its HTML comes from html_code_2 of the PackAds
		// answer.
		View page2 = ad.adPager.findViewWithTag("page1");
		assertEquals(View.INVISIBLE, page2.getVisibility());
		next.performClick();
		assertEquals(View.VISIBLE, page2.getVisibility());
		assertTrue(shadowOf((android.webkit.WebView) page2).getLastLoadDataWithBaseURL().data.contains("page 2"));

		find(ImageButton.class).get(0).performClick();
		assertTrue(listener.events.contains("onClosedAd"));
		assertFalse(dialog.isShowing());
		// Once the dialog is closed, command 4 answers false.
		assertEquals(false, ad.sendCommand(4, null, null));
	}

	@Test
	public void closeDelayHidesTheCloseButton() throws Exception {
		// close_delay is in milliseconds: the close button starts INVISIBLE, and idling the main
		// looper for 3000 ms makes it VISIBLE.
		show("full3", new JSONObject().put("close_delay", 3000));
		ImageButton close = find(ImageButton.class).get(0);
		assertEquals(View.INVISIBLE, close.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.VISIBLE, close.getVisibility());
	}

	@Test
	public void popupButtonsReportAndClose() throws Exception {
		JSONObject popup = new JSONObject().put("use_right_button", true)
				.put("left_button_text", "Exit").put("right_button_text", "Stay");
		show("full4", new JSONObject().put("interstitial_ad_type", 1).put("popup_option", popup));
		assertEquals("popup", param(lastRequest("/adpack/request"), "interstitial_ad_type"));
		// use_right_button adds a third Button. Index 1 is the left button, and in the second show
		// index 2 is the right one.
		List<Button> buttons = find(Button.class);
		assertEquals("Exit", buttons.get(1).getText().toString());
		buttons.get(1).performClick();
		assertEquals(List.of("onReceviedAd", "onDisplayedAd", "onLeftButtonClicked", "onClosedAd"), listener.events);

		// Events are cleared so the second show on the same full4 code is checked alone. PackAds
		// registers the answer again for it.
		listener.events.clear();
		show("full4", new JSONObject().put("interstitial_ad_type", 1).put("popup_option", popup));
		find(Button.class).get(2).performClick();
		assertEquals(List.of("onReceviedAd", "onDisplayedAd", "onRightButtonClicked", "onClosedAd"), listener.events);
	}

	@Test
	public void withoutAListenerTheAdStillShows() throws Exception {
		TestServer.answer("/adpack/request", "full5", PackAds.answer("frontfull", 1));
		APAdInterstitial ad = new APAdInterstitial();
		ad.sendCommand(2, activity, new JSONObject().put("app_code", "full5"));
		// Without command 1 there is no listener event to wait on, so the test polls command 4
		// until it answers true.
		waitFor(() -> Boolean.TRUE.equals(ad.sendCommand(4, null, null)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stopsBeforeShowingLeaveTheOrientation() throws Exception {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		APAdInterstitial ad = new APAdInterstitial();
		ad.sendCommand(2, activity, new JSONObject().put("app_code", "full6"));
		// Two stops are sent from a separate thread, and the main looper is idled after it ends.
		// The landscape request must still be in place afterwards.
		Thread stopper = new Thread(() -> {
			ad.sendCommand(3, null, null);
			ad.sendCommand(3, null, null);
		});
		stopper.start();
		stopper.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}

/*
 * Drives the half-size pack ad through numbered commands. Each test loads an answer, shows it in a
 * dialog over a Robolectric activity, and checks the request parameters, the paging, the closing
 * and the events the PackAds listener records. Command 1 hands over the listener, 2 the activity
 * and options with app_code, 3 is sent as the stop before showing, and 4 shows the ad, answering
 * false once the dialog has closed.
 */
package com.admixer.core;

import static com.admixer.TestServer.lastRequest;
import static com.admixer.TestServer.param;
import static com.admixer.TestServer.waitFor;
import static com.admixer.core.PackAds.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.admixer.TestServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class APAdHalfTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final PackAds listener = new PackAds();

	/**
	 * One listener is shared between calls, so its events list accumulates across show calls in a
	 * test. The imp_type half makes PackAds register a two-page answer.
	 */
	private APAdHalf show(String appCode, JSONObject options) throws Exception {
		APAdHalf ad = new APAdHalf();
		listener.show(ad::sendCommand, activity, "half", appCode, options);
		return ad;
	}

	@Test
	public void halfAdPagesAndCloses() throws Exception {
		APAdHalf ad = show("half1", new JSONObject().put("half_ad_type", 0));
		String query = lastRequest("/adpack/request");
		assertEquals("half", param(query, "ad_shape"));
		assertEquals("basic", param(query, "half_ad_type"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// The first Button found in the dialog is the next-page control here. One click moves the
		// pager from page 0 to page 1, and the view tagged page1 becomes visible.
		find(Button.class).get(0).performClick();
		assertEquals(1, ad.adPager.getCurrentPage());
		assertEquals(View.VISIBLE, ad.adPager.findViewWithTag("page1").getVisibility());

		// The only ImageButton is the close control. Closing must add onClosedAd after the receive
		// and display events, and afterwards command 4 answers false.
		find(ImageButton.class).get(0).performClick();
		assertEquals(List.of("onReceviedAd", "onDisplayedAd", "onClosedAd"), listener.events);
		assertFalse(dialog.isShowing());
		assertEquals(false, ad.sendCommand(4, null, null));
	}

	@Test
	public void popupHalfAdLeftButtonReportsAndCloses() throws Exception {
		JSONObject popup = new JSONObject().put("left_button_text", "Exit");
		show("half2", new JSONObject().put("half_ad_type", 1).put("popup_option", popup));
		assertEquals("popup", param(lastRequest("/adpack/request"), "half_ad_type"));
		List<Button> buttons = find(Button.class);
		// With a popup option the dialog holds two Buttons. Index 1 carries the left_button_text,
		// so clicking it records onLeftButtonClicked before onClosedAd.
		assertEquals(2, buttons.size());
		assertEquals("Exit", buttons.get(1).getText().toString());
		buttons.get(1).performClick();
		assertEquals(List.of("onReceviedAd", "onDisplayedAd", "onLeftButtonClicked", "onClosedAd"), listener.events);
	}

	@Test
	public void stopBeforeShowingLeavesTheOrientation() throws Exception {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		APAdHalf ad = new APAdHalf();
		// No listener and no answer are set up for half3, so the ad is stopped before any show.
		// The orientation the activity requested must survive that stop unchanged.
		ad.sendCommand(2, activity, new JSONObject().put("app_code", "half3"));
		ad.sendCommand(3, null, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void answersWithoutSizeOrPagesFail() throws Exception {
		// half4 gets a one-page answer without width, and half5 gets a zero-page answer. Both must
		// end in onFailedToReceiveAd with code -1, which the listener records with code and
		// message because the code is not 0.
		JSONObject noSize = PackAds.answer("half", 1);
		noSize.remove("width");
		TestServer.answer("/adpack/request", "half4", noSize);
		TestServer.answer("/adpack/request", "half5", PackAds.answer("half", 0));
		for (String appCode : new String[] {"half4", "half5"}) {
			APAdHalf ad = new APAdHalf();
			ad.sendCommand(1, listener, null);
			ad.sendCommand(2, activity, new JSONObject().put("app_code", appCode));
		}
		// Loading is asynchronous, so the test waits until both failures arrive. Their order is
		// not checked because both strings are equal.
		waitFor(() -> listener.events.size() == 2);
		String failed = "onFailedToReceiveAd -1 Invalid Protocol";
		assertEquals(List.of(failed, failed), listener.events);
	}
}

package com.admixer.core;

import static com.admixer.TestServer.lastRequest;
import static com.admixer.TestServer.param;
import static com.admixer.core.PackAds.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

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

		find(Button.class).get(0).performClick();
		assertEquals(1, ad.adPager.getCurrentPage());
		assertEquals(View.VISIBLE, ad.adPager.findViewWithTag("page1").getVisibility());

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
		assertEquals(2, buttons.size());
		assertEquals("Exit", buttons.get(1).getText().toString());
		buttons.get(1).performClick();
		assertEquals(List.of("onReceviedAd", "onDisplayedAd", "onLeftButtonClicked", "onClosedAd"), listener.events);
	}
}

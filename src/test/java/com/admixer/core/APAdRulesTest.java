/*
 * Checks rules inside the pack ad model without a server. It covers how APAdInfo reads popup
 * options from JSON, how APAdPager shows and wraps its pages, and the scale ratio derived from the
 * display frame. The pager helper builds an APAdLoader by hand, with a fixed 300 by 250 ad rect,
 * an imp_type and a given number of web views already marked Loaded, then hands it to a new pager.
 */
package com.admixer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APAdRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void popupOptionsAreReadKeyByKeyUntilABadValue() throws Exception {
		APAdInfo info = new APAdInfo();
		// Keys are read in turn until use_right_button, whose value neither is not a boolean.
		// Earlier keys keep their values, that flag stays false, and right_button_text equals a
		// fresh option's default.
		info.setInterstitialPopupOption(new JSONObject().put("disable_backKey", true).put("left_button_text", "A")
				.put("button_frame_color", "#000000").put("use_right_button", "neither"));
		APAdInterstitialPopupOption option = info.adPopupOption;
		assertTrue(option.isDisableBackKey);
		assertEquals("A", option.getLeftButtonText());
		assertEquals(Color.BLACK, option.getButtonFrameColor());
		assertFalse(option.isUseRightButton);
		assertEquals(new APAdInterstitialPopupOption().getRightButtonText(), option.getRightButtonText());

		// Here the bad value comes first, so left_button_text B is not applied and the default
		// stays. Passing null afterwards leaves isDisableBackKey false.
		info.setHalfAdPopupOption(new JSONObject().put("disable_backKey", "neither").put("left_button_text", "B"));
		assertEquals(new APAdHalfPopupOption().getLeftButtonText(), info.halfAdPopupOption.getLeftButtonText());
		info.setHalfAdPopupOption(null);
		assertFalse(info.halfAdPopupOption.isDisableBackKey);
	}

	private APAdPager pager(String impType, int pages, Rect displayFrame, APAdInfo.HalfAdType type) throws Exception {
		APAdInfo info = new APAdInfo();
		info.setHalfAdType(type);
		APAdLoader loader = new APAdLoader(app, info);
		loader.setAdRect(new Rect(0, 0, 300, 250));
		loader.resultData = new JSONObject().put("imp_type", impType);
		for (int i = 0; i < pages; i++) {
			APAdLoader.WebViewItem item = loader.new WebViewItem();
			item.webView = new APAdWebView(app);
			item.status = APAdLoader.WebViewStatus.Loaded;
			loader.webViewItems.add(item);
		}
		APAdPager pager = new APAdPager(app, displayFrame);
		pager.setAdLoader(loader);
		return pager;
	}

	@Test
	public void pagerWrapsAfterTheLastPage() throws Exception {
		// Only the current page is VISIBLE. Three next calls go 0, 1, 2 and then wrap back to 0,
		// hiding page2 again.
		APAdPager pager = pager("half", 3, new Rect(0, 0, 600, 1000), APAdInfo.HalfAdType.Basic);
		assertEquals(View.INVISIBLE, pager.findViewWithTag("page2").getVisibility());
		pager.next();
		pager.next();
		assertEquals(2, pager.getCurrentPage());
		assertEquals(View.VISIBLE, pager.findViewWithTag("page2").getVisibility());
		pager.next();
		assertEquals(0, pager.getCurrentPage());
		assertEquals(View.VISIBLE, pager.findViewWithTag("page0").getVisibility());
		assertEquals(View.INVISIBLE, pager.findViewWithTag("page2").getVisibility());
		// A single page cannot advance, and a band imp_type adds no page views to the pager.
		assertFalse(pager("half", 1, new Rect(0, 0, 600, 1000), APAdInfo.HalfAdType.Basic).canNext());
		assertEquals(0, pager("band", 2, new Rect(0, 0, 600, 1000), APAdInfo.HalfAdType.Basic).getChildCount());
	}

	@Test
	public void scaleRatioFitsTheTighterSideAndShrinksPopups() throws Exception {
		APAdLoader.ImpType half = APAdLoader.ImpType.Half;
		// The ratio follows the tighter side against the 300 by 250 ad. A 600 by 1000 frame gives
		// min(600/300, 1000/250) = 2.0, and a 1000 by 600 frame gives min(3.33, 600/250) = 2.4. A
		// popup half ad in the 600 wide frame gets 1.7, smaller than the basic 2.0.
		assertEquals(2.0f, pager("half", 1, new Rect(0, 0, 600, 1000), APAdInfo.HalfAdType.Basic).getScaleRatio(half), 0.001f);
		assertEquals(2.4f, pager("half", 1, new Rect(0, 0, 1000, 600), APAdInfo.HalfAdType.Basic).getScaleRatio(half), 0.001f);
		assertEquals(1.7f, pager("half", 1, new Rect(0, 0, 600, 1000), APAdInfo.HalfAdType.Popup).getScaleRatio(half), 0.001f);
	}
}

/*
 * Drives HalfAd end to end under Robolectric against the loopback TestServer. The test is its own
 * listener and records each callback as a short string, so every test checks the exact order of
 * events. Each test answers app code halfapp, then starts or loads the ad and idles the main
 * looper until the expected event arrives.
 */
package com.admixer;

import static com.admixer.TestServer.answer;
import static com.admixer.TestServer.waitFor;
import static com.admixer.core.PackAds.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.admixer.core.PackAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HalfAdTest implements HalfAdListener {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final HalfAd halfAd = new HalfAd(activity);
	private final List<String> events = new ArrayList<>();

	/**
	 * Fails the test unless the callback carries this test's own HalfAd rather than the null that
	 * HalfAdView passes.
	 */
	private void record(String event, HalfAd ad) {
		assertTrue(ad == halfAd);
		events.add(event);
	}

	public void onHalfAdReceived(String adNetwork, HalfAd ad) {
		record("received " + adNetwork, ad);
	}

	public void onHalfAdFailedToReceive(int errorCode, String errorMessage, HalfAd ad) {
		record("failed " + errorCode, ad);
	}

	public void onHalfAdClosed(HalfAd ad) {
		record("closed", ad);
	}

	public void onHalfAdShown(String adNetwork, HalfAd ad) {
		record("shown " + adNetwork, ad);
	}

	public void onLeftClicked(String adNetwork, HalfAd ad) {
		record("left " + adNetwork, ad);
	}

	public void onRightClicked(String adNetwork, HalfAd ad) {
		record("right " + adNetwork, ad);
	}

	private void setUp(AdInfo adInfo) throws Exception {
		// Any request on this path whose ax_key is not halfapp gets TestServer's 404, which the
		// unknown app code test relies on.
		answer("/adpack/request", "halfapp", PackAds.answer("half", 1));
		halfAd.setAdInfo(adInfo, activity);
		halfAd.setHalfAdListener(this);
	}

	@Test
	public void startShowsTheAdAndCloseClosesIt() throws Exception {
		setUp(new AdInfo("halfapp"));
		halfAd.startHalfAd();
		// startLoad sets the loading adapter name at once, before any answer arrives.
		assertEquals("adpack", halfAd.getLoadingAdapterName());
		waitFor(() -> events.contains("shown adpack"));
		assertEquals(List.of("received adpack", "shown adpack"), events);
		assertNull(halfAd.getLoadingAdapterName());
		assertEquals("adpack", halfAd.getCurrentAdapterName());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		halfAd.closeHalfAd();
		assertEquals(List.of("received adpack", "shown adpack", "closed"), events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(halfAd.getCurrentAdapterName());
	}

	@Test
	public void loadShowsOnlyWhenAsked() throws Exception {
		setUp(new AdInfo("halfapp"));
		// Before any load there is no APAdHalf, so false comes back without a command being sent.
		assertFalse(halfAd.showHalfAd());
		halfAd.loadHalfAd();
		waitFor(() -> events.contains("received adpack"));
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertTrue(halfAd.showHalfAd());
		assertEquals(List.of("received adpack", "shown adpack"), events);
	}

	@Test
	public void unknownAppCodeFailsWithTheHalfAd() throws Exception {
		setUp(new AdInfo("nobody"));
		halfAd.startHalfAd();
		// waitFor fails after ten seconds unless the server's 404 reaches the listener as the
		// error code.
		waitFor(() -> events.contains("failed 404"));
	}

	@Test
	public void popupLeftButtonClicksThenCloses() throws Exception {
		AdInfo adInfo = new AdInfo("halfapp");
		adInfo.setHalfAdType(1);
		// Type 1 asks for the popup form with its button bar; the empty option sets none of the
		// bar's keys.
		adInfo.setPopupOption(new JSONObject());
		setUp(adInfo);
		halfAd.startHalfAd();
		waitFor(() -> events.contains("shown adpack"));
		List<Button> buttons = find(Button.class);
		// The last Button found is taken as the left one. Its click must report left and then
		// closed before performClick returns, since nothing waits.
		buttons.get(buttons.size() - 1).performClick();
		assertEquals(List.of("received adpack", "shown adpack", "left adpack", "closed"), events);
	}
}

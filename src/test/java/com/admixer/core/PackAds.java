package com.admixer.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.admixer.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * A pack ad answer with numbered pages, its load and show, a listener of the pack views that
 * records each event as its name, followed by the code and data when the code is not 0, and a
 * look-up of the views of the dialog shown last.
 */
public class PackAds {
	/**
	 * Listener calls may come from another thread while the test thread polls this list.
	 */
	public final List<String> events = new CopyOnWriteArrayList<>();

	interface Commands {
		Object sendCommand(int command, Object arg1, Object arg2);
	}

	/**
	 * Loads a two-page pack ad of that impression type through commands 1 and 2, and shows it
	 * with command 4.
	 */
	void show(Commands ad, Activity activity, String impType, String appCode, JSONObject options) throws Exception {
		// The answer is registered before loading so the request finds it.
		TestServer.answer("/adpack/request", appCode, answer(impType, 2));
		ad.sendCommand(1, this, null);
		ad.sendCommand(2, activity, options.put("app_code", appCode));
		// Command 4 is sent only after the ad has been received, and must then return true.
		TestServer.waitFor(() -> events.contains("onReceviedAd"));
		assertEquals(true, ad.sendCommand(4, null, null));
	}

	public static JSONObject answer(String impType, int pages) throws Exception {
		JSONObject html = new JSONObject();
		for (int i = 1; i <= pages; i++)
			html.put("html_code_" + i, "<a href=\"http://landing.test/" + i + "\">page " + i + "</a>");
		return new JSONObject().put("ssp_adnet", "adpacker").put("width", 300).put("height", 250)
				.put("imp_type", impType).put("ext_color", "FF8000").put("html", html);
	}

	private void record(String event, Integer code, Object data) {
		// code is unboxed here, so it must not be null; a failure records as "onFailedToReceiveAd
		// -1 Invalid Protocol".
		events.add(code == 0 ? event : event + " " + code + " " + data);
	}

	public void handleAdPackBannerEvent(Object ad, String event, Integer code, Object data) {
		record(event, code, data);
	}

	public void handleAdPackInterstitialEvent(Object ad, String event, Integer code, Object data) {
		record(event, code, data);
	}

	public void handleAdPackHalfAdEvent(Object ad, String event, Integer code, Object data) {
		record(event, code, data);
	}

	public static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		// Only an exact class match counts, so subclasses are not collected.
		if (view.getClass() == type)
			found.add(type.cast(view));
		// Depth-first, parent before children, so list indexes follow layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	public static <T extends View> List<T> find(Class<T> type) {
		// Throws unless a dialog has been shown.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, new ArrayList<>());
	}
}

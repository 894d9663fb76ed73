package com.admixer.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A pack ad answer with numbered pages, and a listener of the pack views that records each event
 * as its name, followed by the code and data when the code is not 0.
 */
public class PackAds {
	public final List<String> events = new CopyOnWriteArrayList<>();

	public static JSONObject answer(String impType, int pages) throws Exception {
		JSONObject html = new JSONObject();
		for (int i = 1; i <= pages; i++)
			html.put("html_code_" + i, "<a href=\"http://landing.test/" + i + "\">page " + i + "</a>");
		return new JSONObject().put("ssp_adnet", "adpacker").put("width", 300).put("height", 250)
				.put("imp_type", impType).put("ext_color", "FF8000").put("html", html);
	}

	private void record(String event, Integer code, Object data) {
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
}

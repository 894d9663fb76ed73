package com.admixer;

import org.json.JSONObject;

/**
 * What the app hands to HalfAd.setAdInfo: its app code and, for the half ad, its type and popup
 * options.
 */
public class AdInfo {
	final String appCode;
	/**
	 * Both stay null until set, and startLoad then leaves half_ad_type or popup_option out of the
	 * load options.
	 */
	Integer halfAdType;
	JSONObject popupOption;

	public AdInfo(String appCode) {
		this.appCode = appCode;
	}

	/**
	 * 0 basic, 1 popup: a popup half ad has a button bar below the ad.
	 */
	public void setHalfAdType(int halfAdType) {
		this.halfAdType = halfAdType;
	}

	/**
	 * The popup's button bar: disable_backKey, left_button_text, left_button_color,
	 * right_button_text, right_button_color, button_frame_color, use_right_button.
	 */
	public void setPopupOption(JSONObject popupOption) {
		this.popupOption = popupOption;
	}
}

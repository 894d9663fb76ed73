package com.admixer.core;

import android.view.View;

import org.json.JSONObject;

/**
 * One ad built from an ad server answer, shown inside a BaseAdView.
 */
public interface AdItemView {

	/**
	 * Implemented by BaseAdView, which the item reports its outcome to.
	 */
	interface AdItemViewListener {
		void onAdLoaded(AdItemView adItemView);

		void onAdLoadFailed(AdItemView adItemView, int errorCode, String errorMsg);

		void onAdClicked(AdItemView adItemView);

		/**
		 * The item hands the URL it wants opened to the listener.
		 */
		void onNeedOpenUrl(AdItemView adItemView, String url);
	}

	void setAdInfo(JSONObject adConfig, JSONObject adInfo);

	void startLoad();

	void stopLoad();

	void setAdItemViewListener(AdItemViewListener listener);

	JSONObject getAdInfo();

	View getView();
}

package com.admixer;

import android.app.Activity;
import android.content.Context;

import com.admixer.core.APAdHalf;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins HalfAd to its one adapter, "adpack": the half ad APAdHalf, driven through its commands,
 * whose events come back to handleAdPackHalfAdEvent.
 */
public class HalfAdView {
	private static final String ADAPTER_NAME = "adpack";

	private HalfAdListener listener;
	private AdInfo adInfo;
	private Activity activity;
	/**
	 * These options are kept across loads; each startLoad copies them into fresh options.
	 */
	private final JSONObject adapterOptions = new JSONObject();

	private APAdHalf halfAd;
	private boolean loadOnly;
	private boolean isShown;
	private String loadingAdapterName;
	private String currentAdapterName;

	public HalfAdView(Context context) {
	}

	public void setAdViewListener(HalfAdListener listener) {
		this.listener = listener;
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
		this.adInfo = adInfo;
		this.activity = activity;
	}

	/**
	 * A Boolean option, such as use_background_alpha, put into the load options of the adapter of
	 * that name.
	 */
	public void setAdapterOption(String name, String option, Boolean value) {
		if (!ADAPTER_NAME.equals(name))
			return;
		try {
			adapterOptions.put(option, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new load; once the ad has arrived it is shown, unless loadOnly asks to wait for
	 * showHalfAd().
	 */
	public void startLoad(boolean loadOnly) {
		// The previous ad is dropped first; its later events no longer match halfAd and are
		// ignored.
		stopHalfAd();
		this.loadOnly = loadOnly;
		JSONObject options = new JSONObject();
		try {
			options.put("app_code", adInfo.appCode);
			if (adInfo.halfAdType != null)
				options.put("half_ad_type", adInfo.halfAdType);
			if (adInfo.popupOption != null)
				options.put("popup_option", adInfo.popupOption);
			// Adapter options are copied last, so a key set here, such as app_code, overrides the
			// AdInfo value.
			for (Iterator<String> keys = adapterOptions.keys(); keys.hasNext(); ) {
				String key = keys.next();
				options.put(key, adapterOptions.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		halfAd = new APAdHalf();
		loadingAdapterName = ADAPTER_NAME;
		// Command 1 passes this view before command 2 passes the activity and options.
		halfAd.sendCommand(1, this, null);
		halfAd.sendCommand(2, activity, options);
	}

	public boolean showHalfAd() {
		// This is false when nothing is loaded, or when command 4 answers anything but
		// Boolean.TRUE.
		return halfAd != null && Boolean.TRUE.equals(halfAd.sendCommand(4, null, null));
	}

	/**
	 * Closes a shown ad. Command 3 takes the dialog's listeners off before dismissing it, so the
	 * close is reported here.
	 */
	public void closeHalfAd() {
		// Only a shown ad is closed, so onHalfAdClosed fires once from here.
		if (!isShown)
			return;
		stopHalfAd();
		if (listener != null)
			listener.onHalfAdClosed(null);
	}

	public void stopHalfAd() {
		if (halfAd != null)
			halfAd.sendCommand(3, null, null);
		// With halfAd cleared, late events from the stopped ad fail the identity check in
		// handleAdPackHalfAdEvent.
		halfAd = null;
		isShown = false;
		loadingAdapterName = null;
		currentAdapterName = null;
	}

	public String getLoadingAdapterName() {
		return loadingAdapterName;
	}

	public String getCurrentAdapterName() {
		return currentAdapterName;
	}

	/**
	 * APAdHalf's events, called by reflection.
	 */
	public void handleAdPackHalfAdEvent(Object ad, String event, Integer code, Object data) {
		// Events from a replaced or stopped ad are dropped. With no listener set, no state is
		// updated either.
		if (ad != halfAd || listener == null)
			return;
		// Event names are matched exactly as they are sent.
		if ("onReceviedAd".equals(event)) {
			loadingAdapterName = null;
			currentAdapterName = ADAPTER_NAME;
			listener.onHalfAdReceived(ADAPTER_NAME, null);
			// The ad is shown right away unless the load was loadOnly.
			if (!loadOnly)
				showHalfAd();
		} else if ("onFailedToReceiveAd".equals(event)) {
			// After a failure, showHalfAd answers false until a new load.
			halfAd = null;
			loadingAdapterName = null;
			listener.onHalfAdFailedToReceive(code, (String) data, null);
		} else if ("onDisplayedAd".equals(event)) {
			isShown = true;
			listener.onHalfAdShown(ADAPTER_NAME, null);
		} else if ("onClosedAd".equals(event)) {
			isShown = false;
			// When the ad closes on its own, halfAd is kept but isShown is false, so closeHalfAd
			// then does nothing.
			currentAdapterName = null;
			listener.onHalfAdClosed(null);
		} else if ("onLeftButtonClicked".equals(event)) {
			listener.onLeftClicked(ADAPTER_NAME, null);
		} else if ("onRightButtonClicked".equals(event)) {
			listener.onRightClicked(ADAPTER_NAME, null);
		}
	}
}

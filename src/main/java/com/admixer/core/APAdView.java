/*
 * A banner container driven by integer codes through sendCommand: 1 sets the listener, 2 the
 * parent rect, 3 loads an ad from JSON, 4 stops, 5 returns the loader's result data and 6 returns
 * the request time in milliseconds as a string. Loading builds an APAdInfo and starts an
 * APAdLoader, which reports back through handleSingleEvent. On success the first web view is
 * sized, positioned by image_mode and added to the view. Events reach the listener by reflection.
 * Codes 1 and 2 should come before 3, because the rect is handed to the loader at start and events
 * are dropped while no listener is set.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class APAdView extends RelativeLayout implements APSingleEventListener {
	private APAdLoader adLoader = null;
	private Object listener;
	private Rect rtParent;
	private APAdInfo adInfo;

	public APAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public Object sendCommand(int command, Object arg1, Object arg2) {
		switch (command) {
		case 1:
			this.setListener(arg1);
			break;
		case 2:
			Rect rt = (Rect) arg1;
			this.setParentRect(rt);
			break;
		case 3:
			JSONObject param = (JSONObject) arg1;
			this.loadAd(param);
			break;
		case 4:
			this.stop();
			break;
		case 5:
			if (adLoader != null) {
				return adLoader.getResultData();
			}
			break;
		case 6:
			if(adInfo != null) {
				// Returns "-1" while a request has started but not finished, otherwise end minus
				// start. With no adInfo the code falls through and returns null.
				if(adInfo.adRequestStartTime > 0l && adInfo.adRequestEndTime == 0l)
					return Long.toString(-1);
				else
					return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
			}
		}
		return null;
	}

	private void setListener(Object listener) {
		this.listener = listener;
	}

	private void setParentRect(Rect rt) {
		rtParent = rt;
	}

	private void loadAd(JSONObject param) {
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = true;
		adInfo.adShape = "1";
		
		try {
			// If app_code or image_mode is missing, getString or getInt throws, the remaining keys
			// are skipped and the load still goes ahead with default fields.
			adInfo.appCode = param.getString("app_code");
			adInfo.imageMode = param.getInt("image_mode");
			if (param.has("rtb_type"))
				adInfo.rtbType = param.getInt("rtb_type");
			if (param.has("log_level"))
				Logger.setLogLevel(Logger.LogLevel.values()[param.getInt("log_level")]);
			if (param.has("banner_height")) {
				adInfo.bannerHeight = param.getString("banner_height");
				// proportion is read only when banner_height is exactly "proportional".
				if (adInfo.bannerHeight.equals("proportional") && param.has("proportion"))
					adInfo.proportion = param.getInt("proportion");
			}
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}

		loadAd(adInfo);
	}
	
	private void loadAd(APAdInfo adInfo) {
		// A second load while a loader exists is ignored; command 4 must clear it first.
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Already Started");
			return;
		}
		// Set again here so every request through this overload is marked as a banner.
		adInfo.isBanner = true;
		adInfo.adShape = "1";
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Starting");
		this.adInfo = adInfo;
		adLoader = new APAdLoader(getContext(), adInfo);
		adLoader.setSingleEventListener(this);
		adLoader.setAdRect(rtParent);
		adLoader.startRequest();
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Started");
	}

	private void stop() {
		if (adLoader == null)
			return;
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopping");
		adLoader.stopRequest();
		// Clearing the listener means a restart needs command 1 again before events are delivered.
		adLoader = null;
		listener = null;
		removeAllViews();
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopped");
	}

	private void fireEvent(String eventType, int resultCode, Object data) {
		if (listener == null)
			return;
		try {
			// The listener's class must expose a public handleAdPackBannerEvent(Object, String,
			// Integer, Object); resultCode is boxed to Integer. Any lookup or invocation failure
			// is printed and swallowed.
			Method meth = listener.getClass().getMethod("handleAdPackBannerEvent", Object.class, String.class, Integer.class, Object.class);
			meth.invoke(listener, this, eventType, resultCode, data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleSingleEvent(int eventCode, int data1, int data2, Object data3) {
		// Event 1 carries the error code in data1 and the message in data3. Event 2 carries the
		// URL in data3 and is reported as a click only when openUrl returns true.
		switch (eventCode) {
		case 1:
			handleLoadCompleted(data1, (String) data3);
			break;
		case 2:
			String url = (String) data3;
			if (APConfig.openUrl(getContext(), url))
				fireEvent("onClickedAd", 0, null);
			break;
		}
	}
	
	private void handleLoadCompleted(int errorCode, String errorMsg) {
		if (errorCode == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Loaded");
			try {
				String extColor = adLoader.resultData.getString("ext_color");
				if (extColor != null && extColor.length() > 0) {
					// ext_color is read as RRGGBB hex, for example "FF8000" gives 255, 128, 0. A
					// missing key or bad value is swallowed, and the background stays transparent.
					int red = Integer.parseInt(extColor.substring(0, 2), 16);
					int green = Integer.parseInt(extColor.substring(2, 4), 16);
					int blue = Integer.parseInt(extColor.substring(4, 6), 16);
					setBackgroundColor(Color.rgb(red, green, blue));
				}
			} catch (Throwable ex) {
			}
			
			int width, height;
			// adpacker and adspoon use the loader's size for proportional banners and the loader's
			// width with a 50 dp height otherwise. Every other network gets 320x50 dp.
			if((adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon")) 
					&& adLoader.adInfo.bannerHeight.equals("proportional")) {
				width = adLoader.getWidth();
				height = adLoader.getHeight();
			} else {
				width = adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon") ? 
						adLoader.getWidth() : DisplayUtil.PixelFromDP(getContext(), 320);
				height = DisplayUtil.PixelFromDP(getContext(), 50);
			}
			LayoutParams params = new LayoutParams(width, height);
			// image_mode 0 pins the banner to the top, 1 centres it and 2 pins it to the bottom;
			// other values add no placement rule.
			switch (adInfo.imageMode) {
			case 0:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case 1:
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case 2:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			}
			View v = adLoader.getWebView(0, true);
			addView(v, params);
			fireEvent("onReceivedAd", 0, null);
			
		} else {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Load Failed : errorCode - " + errorCode + ", errorMsg : " + errorMsg);
			fireEvent("onFailedToReceiveAd", errorCode, errorMsg);
		}
	}
}

/*
 * Shows a full-screen HTML text ad in a WebView, using the same setAdInfo, startLoad and stopLoad
 * order and the same single-result reporting as RTBAdView. The page comes from the ad's
 * full_screen_text string, placed in a body with zero margins and a viewport sized to the device
 * width and height. Unlike RTBAdView it keeps the default background, turns wide viewport off with
 * far zoom density, and blanks the page before stopping.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RichAdView extends WebView implements AdItemView {
	private JSONObject adInfo;
	AdItemViewListener listener;
	/**
	 * Only ever set, never cleared, so only the first finish or error reaches the listener.
	 */
	boolean isEventFired;

	private String htmlText;
	
	
	public RichAdView(Context context) {
		super(context);
	}

	@Override
	public void setAdInfo(JSONObject adRequestInfo, JSONObject adInfo) {
		this.adInfo = adInfo;

		// If the key is missing, the exception is only printed, htmlText stays null and startLoad
		// reports the load as failed.
		try
		{
			htmlText = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/><style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; } </style></head><body>" 
						+ adInfo.getString("full_screen_text") + "</body></html>";
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public void startLoad() {
		Logger.writeLog(Logger.LogLevel.Debug, "Initial House Ad Contents");
		if (htmlText == null) {
			if (listener != null)
				listener.onAdLoadFailed(this, -1, "Invalid Protocol");
			return;
		}
		
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		// With wide viewport off, the page lays out at the WebView's own width rather than at a
		// wider desktop-style width.
		getSettings().setUseWideViewPort(false);
		getSettings().setDomStorageEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		final RichAdView adView = this;

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView v, String url) {
				super.onPageFinished(v, url);

				if(isEventFired)
					return;

				isEventFired = true;
				if(listener == null)
					return;

				listener.onAdLoaded(adView);
			}

			@Override
			public void onReceivedError (WebView v, int errorCode, String description, String failingUrl)
			{
				if(isEventFired)
					return;

				isEventFired = true;
				if(listener == null)
					return;

				listener.onAdLoadFailed(adView, errorCode, description);		
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the WebView's own navigation; opening the URL is left to
				// the listener.
				if(listener != null)
					listener.onNeedOpenUrl(adView, url);

				return true;
			}

		});

		loadDataWithBaseURL("http://localhost", htmlText, "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		// Loading about:blank first replaces the shown ad before loading stops and the client is
		// removed.
		loadUrl("about:blank");
		stopLoading();

		setWebViewClient(null);
		listener = null;
	}
	@Override
	public void setAdItemViewListener(AdItemViewListener listener) {
		this.listener = listener;
	}

	@Override
	public JSONObject getAdInfo() {
		return adInfo;
	}

	@Override
	public View getView() {		
		return this;
	}
}

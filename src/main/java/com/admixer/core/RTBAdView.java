/*
 * Shows an HTML ad snippet in a transparent WebView. setAdInfo wraps the html_code string from the
 * ad's "html" object in a full page, and startLoad configures the WebView, loads that page and
 * reports the result to the AdItemViewListener. The WebViewClient reports only the first of
 * page-finished or load error. It hands every link the page tries to follow to the listener
 * instead of navigating. stopLoad halts loading and drops the client and listener so no further
 * callbacks arrive.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RTBAdView extends WebView implements AdItemView  {

	private JSONObject adInfo;
	AdItemViewListener listener;
	/**
	 * Set on the first finish or error callback and never cleared, so the client reports at most
	 * one result per view.
	 */
	boolean isEventFired;

	private String htmlText;
	
	
	public RTBAdView(Context context) {
		super(context);
		// Fully transparent, so whatever is behind the view shows through empty page areas.
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void setAdInfo(JSONObject adRequestInfo, JSONObject adInfo) {
		this.adInfo = adInfo;
		
		// If either key is missing, the exception is only printed, htmlText stays null and
		// startLoad reports the load as failed.
		try
		{
			htmlText = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head><body>"
					+ adInfo.getJSONObject("html").getString("html_code") + "</body></html>";
			Logger.writeLog(Logger.LogLevel.Debug, htmlText);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void startLoad() {
		// htmlText is null when setAdInfo was not called or its JSON lacked a key; that failure is
		// reported with code -1.
		if (htmlText == null) {
			if (listener != null)
				listener.onAdLoadFailed(this, -1, "Invalid Protocol");
			return;
		}
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setDomStorageEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		setInitialScale(100);
		
		final RTBAdView adView = this;
		// Swallow move events so the ad content cannot be scrolled
		setOnTouchListener(new View.OnTouchListener() { 
			@Override 
			public boolean onTouch(View view, MotionEvent motionevent) { 
				return (motionevent.getAction() == MotionEvent.ACTION_MOVE); 
			} 
		}); 
		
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
				if(listener != null)
					listener.onNeedOpenUrl(adView, url);

				return true;
			}
		});		
		
		loadDataWithBaseURL("http://localhost", htmlText, "text/html", "utf-8", null);
	}	

	@Override
	public void stopLoad() {
		stopLoading();
		// Clearing the client and listener keeps late page callbacks from reaching the old
		// listener.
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

package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an image banner in a WebView. setAdInfo reads ad_url, image_mode and an optional
 * landing_url from the ad JSON. startLoad sizes the view, installs a WebViewClient and loads a
 * small HTML page that wraps the image in a link. The client reports the first outcome, loaded or
 * failed, to the listener once per startLoad through isEventFired. It passes every navigation,
 * such as a tap on the link, to listener.onNeedOpenUrl instead of loading it. stopLoad blanks the
 * page and drops both the client and the listener.
 */
public class BannerAdView extends WebView implements AdItemView {
	AdItemViewListener listener;

	private String imageUrl;

	private String landingUrl;

	private int imageMode = 0;

	private JSONObject adInfo;

	/**
	 * Reset by startLoad and set by whichever callback fires first, so the listener hears one
	 * result per load.
	 */
	boolean isEventFired;

	public BannerAdView(Context context) {
		super(context);
	}

	@Override
	public void setAdInfo(JSONObject resultInfo, JSONObject adInfo) {
		this.adInfo = adInfo;
		try {
			imageUrl = adInfo.getString("ad_url");
			imageMode = adInfo.getInt("image_mode");
			// getString throws when landing_url is absent; the link then gets an empty href.
			try {
				landingUrl = adInfo.getString("landing_url");
			} catch (Exception e) {
				landingUrl = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startLoad() {
		Logger.writeLog(Logger.LogLevel.Debug, "Initial House Ad Contents");

		isEventFired = false;
		int width = -1;
		// Mode 0 uses a fixed 320 dp width; other modes fill the parent, and API levels before
		// Honeycomb use the older FILL_PARENT name.
		if (imageMode == 0)
			width = DisplayUtil.PixelFromDP(getContext(), 320);
		else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				width = android.widget.RelativeLayout.LayoutParams.FILL_PARENT;
			else
				width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		// The 50 dp view height matches the 50 px div and image height in the page below.
		int height = DisplayUtil.PixelFromDP(getContext(), 50);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);

		setBackgroundColor(Color.TRANSPARENT);

		// JavaScript stays off because the page is static markup with one link.
		getSettings().setJavaScriptEnabled(false);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		getSettings().setDomStorageEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
		
		final BannerAdView owner = this;
		
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (owner.isEventFired)
					return;
				owner.isEventFired = true;

				if (owner.listener == null)
					return;
				owner.listener.onAdLoaded(owner);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (owner.isEventFired)
					return;
				owner.isEventFired = true;

				if (owner.listener == null)
					return;
				owner.listener.onAdLoadFailed(owner, errorCode, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (owner.listener != null)
					owner.listener.onNeedOpenUrl(owner, url);

				// Returning true keeps the web view from loading the URL itself, even when no
				// listener is set.
				return true;
			}
		});

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>");
		sb.append("<html><head>");
		sb.append("<meta name=\"HandheldFriendly\" content=\"true\"/>");
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>");
		sb.append("<style type=\"text/css\"> body { margin:0;padding:0; } </style>");
		sb.append("</head><body>");
		sb.append("<div style=\"position:absolute;width:100%;height:50px;overflow:hidden;\">");
		sb.append("<a href=\"").append(landingUrl).append("\" target=\"_blank\">");
		sb.append("<img src=\"").append(imageUrl).append("\" style=\"width:100%;height:50px;margin:0;border:0;\" />");
		sb.append("</a>");
		sb.append("</div>");
		sb.append("</body></html>");
		loadDataWithBaseURL("http://localhost", sb.toString(), "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		// The blank page clears the shown ad. The client is removed before the listener is
		// cleared, so later page callbacks report nothing.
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

package com.admixer;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page load that Robolectric's WebView does not: once the main looper runs, each page
 * given as data reaches its WebViewClient's onPageStarted and onPageFinished, as on a device.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// The page callbacks are set off here, before the default handling records the data.
		performSuccessfulPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}

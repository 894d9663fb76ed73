/*
 * A transparent web view with JavaScript on and caching off that remembers whether the user
 * touched it recently. initOnTouchListener marks a click on each finger lift and starts a 2000 ms
 * DelayedCommand tagged 1. When that command completes, onCommandCompleted clears the mark, so
 * wasClicked stays true only for about two seconds after a touch. stopLoading cancels a pending
 * command and removes the touch listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.admixer.Command;
import com.admixer.DelayedCommand;

public class APAdWebView extends WebView implements Command.OnCommandCompletedListener {
	private boolean isClicked = false;
	DelayedCommand expireClickCommand;


	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public APAdWebView(Context context) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);
		setInitialScale(1);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		// setMediaPlaybackRequiresUserGesture needs API 17; the strict comparison with JELLY_BEAN
		// (16) limits the call to 17 and above.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			getSettings().setMediaPlaybackRequiresUserGesture(false);
	}

	@Override
	public void stopLoading() {
		super.stopLoading();
		if(expireClickCommand != null) {
			expireClickCommand.cancel();
			expireClickCommand = null;
		}
		setOnTouchListener(null);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void initOnTouchListener() {
		final APAdWebView owner = this;
		
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					setUserClick();
					// Only one timer runs at a time. Later taps inside the window keep the flag
					// set but don't extend it, so the flag clears 2 s after the first tap.
					if(expireClickCommand == null) {
						expireClickCommand = new DelayedCommand(2000);
						expireClickCommand.setTag(1);
						expireClickCommand.setOnCommandResult(owner);
						expireClickCommand.execute();
					}
				}
				// Returning false leaves the touch to the web view, so the page still receives it.
				return false;
			}
		});
	}

	private void setUserClick() {
		isClicked = true;
	}

	public void resetUserClick() {
		isClicked = false;
	}

	public boolean wasClicked() {
		return isClicked;
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		// Tag 1 identifies the click-expiry command created above.
		if(cmd.getTag() == 1) {
			resetUserClick();
			expireClickCommand = null;
		}
	}
}

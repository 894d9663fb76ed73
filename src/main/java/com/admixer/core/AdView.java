/*
 * The banner form of BaseAdView: it is not interstitial and reports the shape "banner". pushAdView
 * adds the new item view before it unbinds and removes the previous one, so the container always
 * holds an ad during the swap.
 */
package com.admixer.core;

import android.content.Context;
import android.os.Handler;

import com.admixer.ControlUtil;

public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context);
		isInterstitial = false;
	}

	public void start(Handler handler) {
		internalStart(handler);
	}
	
	@Override
	protected final void pushAdView(AdItemView adItemView) {
		oldAdView = currentAdView;
		addView(adItemView.getView());
		currentAdView = adItemView;

		setBackgroundColor(bgColor);

		if(oldAdView != null) {
			ControlUtil.unbindViewReferences(oldAdView.getView());
			removeView(oldAdView.getView());
		}
	}

	@Override
	public void stop() {
		cancelRequest();

		if(currentAdView != null)
			ControlUtil.unbindViewReferences(currentAdView.getView());
	}

	@Override
	protected final String getAdShape() {
		return "banner";
	}
}

/*
 * On a click, reports onLeftButtonClicked before closing, because closing clears the listener that
 * would receive it.
 */
package com.admixer.core;

import android.view.View;

class LeftButtonClickListener implements View.OnClickListener
{
	private APAdInterstitial interstitial;
	
	LeftButtonClickListener(APAdInterstitial interstitial)
	{
		this.interstitial = interstitial;
	}
	
	public void onClick(View v)
	{
		this.interstitial.fireEvent("onLeftButtonClicked", 0, null);
		this.interstitial.closeDialog();
	}
}

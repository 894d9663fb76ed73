/*
 * On a click, reports onRightButtonClicked before closing, because closing clears the listener
 * that would receive it.
 */
package com.admixer.core;

import android.view.View;

class RightButtonClickListener implements View.OnClickListener
{
	private APAdInterstitial interstitial;
	
	RightButtonClickListener(APAdInterstitial interstitial)
	{
		this.interstitial = interstitial;
	}
	
	public void onClick(View v)
	{
		this.interstitial.fireEvent("onRightButtonClicked", 0, null);
		this.interstitial.closeDialog();
	}
}

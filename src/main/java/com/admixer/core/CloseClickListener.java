/*
 * Forwards a click on the close button to closeDialog, which reports the close and tears down the
 * ad.
 */
package com.admixer.core;

import android.view.View;

class CloseClickListener implements View.OnClickListener
{
	private APAdInterstitial interstitial;
	
	CloseClickListener(APAdInterstitial interstitial)
	{
		this.interstitial = interstitial;
	}
	
	public void onClick(View v)
	{
		this.interstitial.closeDialog();
	}
}

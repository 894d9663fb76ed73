package com.admixer;

/**
 * The half ad's callbacks; HalfAd hands itself as the HalfAd argument.
 */
public interface HalfAdListener {
	/**
	 * adNetwork is the adapter name HalfAdView reports, which is always "adpack".
	 */
	void onHalfAdReceived(String adNetwork, HalfAd halfAd);

	void onHalfAdFailedToReceive(int errorCode, String errorMessage, HalfAd halfAd);

	void onHalfAdClosed(HalfAd halfAd);

	void onHalfAdShown(String adNetwork, HalfAd halfAd);

	void onLeftClicked(String adNetwork, HalfAd halfAd);

	void onRightClicked(String adNetwork, HalfAd halfAd);
}

package com.admixer.core;

/**
 * The half ad's popup options: the same as the interstitial's.
 */
public class APAdHalfPopupOption extends APAdInterstitialPopupOption {
}

/*
 * Wraps a HalfAdView for app code: control calls go to the view, and the view's callbacks come
 * back here and are relayed to the app's listener with this wrapper as the source. Starting or
 * loading parks this instance in a static field, which keeps it reachable until a failure, a close
 * or a stop clears that field and the listener.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class HalfAd implements HalfAdListener {
    /**
     * Holds the last instance that started or loaded; clear resets it only if it still points to
     * this instance, so a newer HalfAd's entry survives an older one's close.
     */
    private static HalfAd currentHalfAd;
    private HalfAdView adView;
    private HalfAdListener listener;

    public HalfAd(Context context) {
        adView = new HalfAdView(context);
        adView.setAdViewListener(this);
    }

    public void setHalfAdListener(HalfAdListener listener) {
        this.listener = listener;
    }

    public void startHalfAd() {
        // Differs from loadHalfAd only in the flag passed to startLoad.
        adView.startLoad(false);
        currentHalfAd = this;
    }

    /**
     * 반전면 광고를 Destroy 합니다.
     */
    public void stopHalfAd() {
        adView.stopHalfAd();
        clear();
    }

    public void loadHalfAd() {
        adView.startLoad(true);
        currentHalfAd = this;
    }

    public boolean showHalfAd() {
        return adView.showHalfAd();
    }

    public void closeHalfAd() {
        if (adView != null) {
            adView.closeHalfAd();
        }
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        adView.setAdInfo(adInfo, activity);
    }

    public void setAdapterOption(String name, String option, Boolean value) {
        adView.setAdapterOption(name, option, value);
    }

    public String getCurrentAdapterName() {
        return adView.getCurrentAdapterName();
    }

    public String getLoadingAdapterName() {
        return adView.getLoadingAdapterName();
    }

    @Override
    public void onHalfAdReceived(String adNetwork, HalfAd halfAd) {
        // The app sees this wrapper as the source, not the halfAd argument the view passed in.
        if (listener != null) listener.onHalfAdReceived(adNetwork, this);
    }

    @Override
    public void onHalfAdFailedToReceive(int errorCode, String errorMessage, HalfAd halfAd) {
        if (listener != null) listener.onHalfAdFailedToReceive(errorCode, errorMessage, this);
        // Clearing after the relay lets the app hear of the failure first; later events from the
        // view then reach no listener.
        clear();
    }

    @Override
    public void onHalfAdClosed(HalfAd halfAd) {
        if (listener != null) listener.onHalfAdClosed(this);
        clear();
    }

    @Override
    public void onHalfAdShown(String adNetwork, HalfAd halfAd) {
        if (listener != null) listener.onHalfAdShown(adNetwork, this);
    }

    @Override
    public void onLeftClicked(String adNetwork, HalfAd halfAd) {
        if (listener != null) listener.onLeftClicked(adNetwork, this);
    }

    @Override
    public void onRightClicked(String adNetwork, HalfAd halfAd) {
        if (listener != null) listener.onRightClicked(adNetwork, this);
    }

    private void clear() {
        listener = null;
        if (currentHalfAd == this) {
            currentHalfAd.setHalfAdListener(null);
            currentHalfAd = null;
        }
    }
}

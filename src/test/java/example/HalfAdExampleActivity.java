/*
 * Shows a half ad from an Activity. onCreate builds the HalfAd, gives it an AdInfo and this
 * Activity as its listener, then starts it, and onDestroy stops it. Each listener callback prints
 * its event name with the ad network, or with the error code and message. HalfAdExample reads the
 * package-visible halfAd field to close the ad once it shows.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.admixer.AdInfo;
import com.admixer.HalfAd;
import com.admixer.HalfAdListener;

/**
 * The library's example: an app's Activity that shows a half ad and prints each callback.
 */
public class HalfAdExampleActivity extends Activity implements HalfAdListener {
	HalfAd halfAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		halfAd = new HalfAd(this);
		halfAd.setAdInfo(new AdInfo("demo"), this);
		halfAd.setHalfAdListener(this);
		// Started only after the ad info and listener are set, so the callbacks from this start
		// reach this Activity.
		halfAd.startHalfAd();
	}

	@Override
	protected void onDestroy() {
		// The ad is stopped before the Activity's own teardown runs.
		halfAd.stopHalfAd();
		super.onDestroy();
	}

	public void onHalfAdReceived(String adNetwork, HalfAd halfAd) {
		System.out.println("onHalfAdReceived " + adNetwork);
	}

	public void onHalfAdFailedToReceive(int errorCode, String errorMessage, HalfAd halfAd) {
		System.out.println("onHalfAdFailedToReceive " + errorCode + " " + errorMessage);
	}

	public void onHalfAdClosed(HalfAd halfAd) {
		System.out.println("onHalfAdClosed");
	}

	public void onHalfAdShown(String adNetwork, HalfAd halfAd) {
		System.out.println("onHalfAdShown " + adNetwork);
	}

	public void onLeftClicked(String adNetwork, HalfAd halfAd) {
		System.out.println("onLeftClicked " + adNetwork);
	}

	public void onRightClicked(String adNetwork, HalfAd halfAd) {
		System.out.println("onRightClicked " + adNetwork);
	}
}

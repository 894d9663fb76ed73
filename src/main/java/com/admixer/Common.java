package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * Request constants and device values. The values are appended to URLs as they are, so they come
 * URL-encoded.
 */
public class Common {
	public static final String PLATFORM = "android";

	/**
	 * Base URL of the ad server, from the system property ad.server, read once when this class is
	 * loaded. There is no default: unset, every ad request fails saying so.
	 */
	public static final String AD_SERVER = System.getProperty("ad.server");

	/**
	 * These are built once, when the class loads; with ad.server unset they all begin with the
	 * text "null".
	 */
	public static final String HOUSE_AD_IMPRESS_URL = AD_SERVER + "/house/impress";
	public static final String HOUSE_AD_CLICK_URL = AD_SERVER + "/house/click";
	public static final String AP_AD_REQUEST_URL = AD_SERVER + "/adpack/request";
	public static final String AP_AD_NCPI_REQUEST_URL = AD_SERVER + "/adpack/ncpi";

	/**
	 * Volatile because the look-up thread writes them and callers on any thread read them.
	 */
	private static volatile String adId;
	private static volatile boolean adIdLimited;
	/**
	 * The class lock taken by requestAdId guards this flag, so at most one look-up thread is ever
	 * started.
	 */
	private static boolean adIdRequested;

	public static String getDeviceModel() {
		return encode(Build.MODEL);
	}

	public static String getOSVersion() {
		return encode(Build.VERSION.RELEASE);
	}

	public static String getCarrier(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return encode(manager == null ? "" : manager.getNetworkOperatorName());
	}

	public static String getPackageName(Context context) {
		return encode(context.getPackageName());
	}

	/**
	 * "wifi", "mobile" or "none".
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "none";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * The advertising id from Google Play services where the app has it. It must not be asked on
	 * the main thread, so the first call starts the look-up in the background and every call
	 * answers what is known: null until then, and where Play services is absent.
	 */
	public static String getAndroidAdId(Context context) {
		// The thread keeps the application context rather than the caller's, which may be an
		// activity.
		requestAdId(context.getApplicationContext());
		return adId;
	}

	/**
	 * The limit-ad-tracking flag that came with the advertising id; false until it is known.
	 */
	public static boolean getAdIdLimited() {
		return adIdLimited;
	}

	private static synchronized void requestAdId(final Context context) {
		// The flag is set even when the look-up fails, so the look-up is never retried.
		if (adIdRequested)
			return;
		adIdRequested = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reflection keeps Play services optional: if the class is absent, forName
					// throws and the id stays null.
					Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
					Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
					// The flag is stored before the id, so a caller that sees the id also sees its
					// flag.
					adIdLimited = (Boolean) isLimited.invoke(info);
					adId = (String) info.getClass().getMethod("getId").invoke(info);
				} catch (Throwable e) {
					Logger.writeLog(Logger.LogLevel.Debug, "No advertising id : " + e);
				}
			}
		}).start();
	}

	private static String encode(String value) {
		try {
			// A null value becomes the empty string. UTF-8 is always supported, so the catch is
			// not reached.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

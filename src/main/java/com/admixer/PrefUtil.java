/*
 * Stores string and int values by key in one private preferences file, which each call looks up
 * again by name. The setters save with apply(), so a read right after sees the new value while the
 * disk write finishes later.
 */
package com.admixer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the library's own SharedPreferences file.
 */
public class PrefUtil {
	private static final String PREF_NAME = "ad_library";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStrValue(Context context, String key, String defValue) {
		return getPref(context).getString(key, defValue);
	}

	public static void setStrValue(Context context, String key, String value) {
		getPref(context).edit().putString(key, value).apply();
	}

	public static int getIntValue(Context context, String key, int defValue) {
		return getPref(context).getInt(key, defValue);
	}

	public static void setIntValue(Context context, String key, int value) {
		getPref(context).edit().putInt(key, value).apply();
	}
}

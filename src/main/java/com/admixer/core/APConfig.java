package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.admixer.Logger;

class APConfig {

	/**
	 * Opens the URL with an ACTION_VIEW intent in a new task; false when it could not be started.
	 */
	static boolean openUrl(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets a context that is not an activity start the intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Throwable e) {
			Logger.writeLog(Logger.LogLevel.Warn, "Cannot open " + url + " : " + e);
			return false;
		}
	}
}

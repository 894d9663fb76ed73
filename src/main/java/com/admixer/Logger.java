package com.admixer;

import android.util.Log;

public class Logger {
	private static final String TAG = "AdLibrary";
	/**
	 * Indexed by LogLevel ordinal. The None slot is never used, because writeLog returns first.
	 */
	private static final int[] PRIORITIES = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};

	/**
	 * The ordinal is the log_level option.
	 */
	public enum LogLevel { None, Error, Warn, Info, Debug }

	/**
	 * Only errors are written until setLogLevel is called.
	 */
	private static LogLevel logLevel = LogLevel.Error;

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	/**
	 * Writes only messages at or under the level set; None writes nothing.
	 */
	public static void writeLog(LogLevel level, String message) {
		if (level == LogLevel.None || level.ordinal() > logLevel.ordinal())
			return;
		Log.println(PRIORITIES[level.ordinal()], TAG, String.valueOf(message));
	}
}

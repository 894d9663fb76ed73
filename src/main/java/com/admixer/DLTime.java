package com.admixer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The local time when it was made; toString() gives it as yyyyMMddHHmmss.
 */
public class DLTime {
	private final Date time = new Date();

	@Override
	public String toString() {
		// SimpleDateFormat is not thread-safe, so each call makes its own. Locale.US keeps the
		// digits Western.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time);
	}
}

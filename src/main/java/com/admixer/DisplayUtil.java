package com.admixer;

import android.content.Context;
import android.graphics.Color;

public class DisplayUtil {

	public static int PixelFromDP(Context context, float dp) {
		// Adding 0.5 before truncating rounds half up: 11 dp at density 1.5 is 16.5, which gives
		// 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int DPFromPixel(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Perceived brightness from 0 (black) to 1 (white), which tells whether black or white text
	 * reads better on the colour.
	 */
	public static float getColorBrightness(int color) {
		// The weights sum to 1, so white gives 1, black gives 0 and pure green about 0.587.
		return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
	}

	/**
	 * The colour with each channel scaled by factor and clamped to 255; alpha is kept.
	 */
	public static int setColorBrightness(int color, float factor) {
		return Color.argb(Color.alpha(color), scale(Color.red(color), factor),
				scale(Color.green(color), factor), scale(Color.blue(color), factor));
	}

	private static int scale(int channel, float factor) {
		// The result is truncated and then clamped: 200 at factor 1.3 is 260, which becomes 255;
		// 100 at 0.5 is 50.
		return Math.min(255, (int) (channel * factor));
	}
}

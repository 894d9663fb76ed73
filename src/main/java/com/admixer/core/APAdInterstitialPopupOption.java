package com.admixer.core;

import android.graphics.Color;

/**
 * Options of a popup ad's button bar, filled from JSON by APAdInfo; colours are "#RRGGBB" text.
 */
public class APAdInterstitialPopupOption {
	public boolean isDisableBackKey = false;
	public String leftButtonText = "OK";
	public String leftButtonColor = "#A2A2A2";
	public String rightButtonText = "Cancel";
	public String rightButtonColor = "#1E88E5";
	public String buttonFrameColor = "#333333";
	public boolean isUseRightButton = false;

	public String getLeftbuttonText() {
		return leftButtonText;
	}

	public String getRightbuttonText() {
		return rightButtonText;
	}

	public int getLeftButtonColor() {
		return parseColor(leftButtonColor, "#A2A2A2");
	}

	public int getRightButtonColor() {
		return parseColor(rightButtonColor, "#1E88E5");
	}

	public int getButtonFrameColor() {
		return parseColor(buttonFrameColor, "#333333");
	}

	private static int parseColor(String color, String defaultColor) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return Color.parseColor(defaultColor);
		}
	}
}

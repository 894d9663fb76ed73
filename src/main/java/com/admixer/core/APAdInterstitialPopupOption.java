/*
 * Holds a popup button bar's settings as public fields with defaults. The colour getters turn the
 * text into colour ints and fall back to the class default when the text does not parse.
 */
package com.admixer.core;

import android.graphics.Color;

/**
 * Options of a popup ad's button bar, filled from JSON by APAdInfo; colours are "#RRGGBB" text.
 */
public class APAdInterstitialPopupOption {
	private static final String LEFT_BUTTON_COLOR = "#A2A2A2";
	private static final String RIGHT_BUTTON_COLOR = "#1E88E5";
	private static final String BUTTON_FRAME_COLOR = "#333333";

	public boolean isDisableBackKey = false;
	public String leftButtonText = "OK";
	public String leftButtonColor = LEFT_BUTTON_COLOR;
	public String rightButtonText = "Cancel";
	public String rightButtonColor = RIGHT_BUTTON_COLOR;
	public String buttonFrameColor = BUTTON_FRAME_COLOR;
	public boolean isUseRightButton = false;

	public String getLeftButtonText() {
		return leftButtonText;
	}

	public String getRightButtonText() {
		return rightButtonText;
	}

	public int getLeftButtonColor() {
		return parseColor(leftButtonColor, LEFT_BUTTON_COLOR);
	}

	public int getRightButtonColor() {
		return parseColor(rightButtonColor, RIGHT_BUTTON_COLOR);
	}

	public int getButtonFrameColor() {
		return parseColor(buttonFrameColor, BUTTON_FRAME_COLOR);
	}

	/**
	 * For text that cannot be parsed, such as "#12", the catch parses the default instead. The
	 * default is one of the constants above, so the second parse has a well-formed colour to read.
	 */
	private static int parseColor(String color, String defaultColor) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return Color.parseColor(defaultColor);
		}
	}
}

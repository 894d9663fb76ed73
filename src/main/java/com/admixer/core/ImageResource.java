/*
 * Decodes the close and next button images from class-path resources and closes each stream once
 * it has been decoded.
 */
package com.admixer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The button images, PNG files shipped beside this class.
 */
class ImageResource {

	static Bitmap getCloseButtonImage() {
		return load("close_button.png");
	}

	static Bitmap getNextButtonImage() {
		return load("next_button.png");
	}

	/**
	 * The name is resolved relative to this class's package.
	 */
	private static Bitmap load(String name) {
		InputStream in = ImageResource.class.getResourceAsStream(name);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}

/*
 * Wraps a bitmap and reports its size straight from it; ImageViewTouch uses that size when it fits
 * and centers the image.
 */
package net.qualelia.androidfree.widgets;

import android.graphics.Bitmap;

/**
 * A bitmap as ImageViewTouch shows it. Nothing rotates it, so its shown size is the bitmap's.
 */
public class RotateBitmap {
	private Bitmap mBitmap;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getWidth() {
		// A null bitmap makes these getters throw; ImageViewTouch checks getBitmap for null before
		// it asks for a size.
		return mBitmap.getWidth();
	}

	public int getHeight() {
		return mBitmap.getHeight();
	}
}

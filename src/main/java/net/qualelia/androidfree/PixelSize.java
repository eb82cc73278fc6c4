/*
 * Holds an immutable pixel width and height, taken from numbers, a view's size, or the activity's
 * default display. Equality compares both dimensions.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.view.Display;
import android.view.View;

public class PixelSize {
	private int mWidth;
	
	private int mHeight;
	
	public PixelSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public PixelSize(View view) {
		// View.getWidth and getHeight return zero until the view has been laid out.
		this(view.getWidth(), view.getHeight());
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}


	public static PixelSize getScreenSize(Activity activity) {
		Display screen = activity.getWindowManager().getDefaultDisplay();
		return new PixelSize(screen.getWidth(), screen.getHeight());
	}
	
	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof PixelSize) {
			PixelSize other = (PixelSize)o;
			if(other.mWidth == mWidth && other.mHeight == mHeight) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// The hash is symmetric: 3x4 and 4x3 both give 3+4+12=19, and equals still tells them
		// apart.
		return mWidth + mHeight + mWidth * mHeight;
	}
}

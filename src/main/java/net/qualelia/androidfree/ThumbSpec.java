/*
 * A thumbnail request holding who asked, the target PixelSize and two flags, none changed after
 * construction. The shorter constructors default to keeping the aspect ratio with a required size,
 * and getFileKey turns the size and flags into a key.
 */
package net.qualelia.androidfree;

public class ThumbSpec {
	private PixelSize mSize;
	private String mRequestor;
	private boolean mKeepAspectRatio, mSizeOptional;
	
	public ThumbSpec(String requestor, PixelSize size, boolean keepAspectRatio, boolean sizeOptional) {
		mRequestor = requestor;
		mSize = size;
		mKeepAspectRatio = keepAspectRatio;
		mSizeOptional = sizeOptional;
	}
	
	public ThumbSpec(String requestor, PixelSize size) {
		this(requestor, size, true, false);
	}
	
	public ThumbSpec(String requestor, PixelSize size, boolean keepAspectRatio) {
		this(requestor, size, keepAspectRatio, false);
	}

	public String getRequestor() {
		return mRequestor;
	}	
	
	public PixelSize getSize() {
		return mSize;
	}

	public boolean isKeepAspectRatio() {
		return mKeepAspectRatio;
	}

	public boolean isSizeOptional() {
		return mSizeOptional;
	}
	
	public String getFileKey() {
		// With both flags set the key is the size's string form plus ".stretch.sopt"; with both
		// clear it is that string alone. The requestor is not part of the key.
		return mSize + (mKeepAspectRatio ? ".stretch" : "") + (mSizeOptional ? ".sopt" : "");
	}

	@Override
	public String toString() {
		return mSize + "; keepAR=" + mKeepAspectRatio + "; sizeOpt=" + mSizeOptional;
	}
}

/*
 * Pairs an image file with a thumbnail spec and loads it as a bitmap in two stages: subsampling
 * during decode, using a size hint, then exact downscaling to fit the spec's requested size. The
 * hint is computed once at construction and is set only for files marked unscaled that are larger
 * than 20 KB. Equality and hash code depend on the file and that hint only, so the spec and the
 * cacheable flag are ignored.
 */
package net.qualelia.androidfree;

import android.graphics.Bitmap;

import java.io.File;

public class HPBitmapFile {

	/**
	 * 20 * 1024 = 20480 bytes.
	 */
	private static final int SMALL_IMAGE_SIZE = 20 * 1024;

	private File mFile;
	private PixelSize mScalingSize;
	private ThumbSpec mSpec;
	private boolean mUnscaled = false;
	private boolean mCacheable = true;

	public HPBitmapFile(File file, ThumbSpec spec, boolean isUnscaled) {
		mFile = file;
		mSpec = spec;
		mUnscaled = isUnscaled;
		// Computed once from the file length at construction; later changes to the file's size do
		// not update it.
		mScalingSize = getScalingSize();
	}

	public HPBitmapFile(File file, ThumbSpec spec) {
		this(file, spec, false);
	}

	public void setCacheable(boolean cacheable) {
		mCacheable = cacheable;
	}

	public boolean isCacheable() {
		return mCacheable;
	}

	/**
	 * The loader subsamples toward mScalingSize when it is non-null, then scaleBitmap shrinks the
	 * result to the requested size.
	 */
	public Bitmap loadBitmap() {
		return scaleBitmap(HPBitmapLoader.loadBitmapFromFile(
				mSpec.getRequestor(), mFile, mScalingSize));
	}

	/**
	 * Only shrinks: a bitmap already within the requested size, or with no requested size, is
	 * returned as it is. For a 400x200 bitmap and a 100x100 request, the scales are 0.25 and 0.5;
	 * keeping aspect ratio uses the smaller for both, giving 100x50, and otherwise 100x100. The
	 * source bitmap is recycled once the scaled copy exists.
	 */
	private Bitmap scaleBitmap(Bitmap bmp) {
		if (bmp != null) {
			PixelSize requestedSize = mSpec.getSize();
			if (requestedSize != null
					&& (bmp.getWidth() > requestedSize.getWidth() || bmp
							.getHeight() > requestedSize.getHeight())) {

				double xScale = requestedSize.getWidth() * 1.0
						/ bmp.getWidth();
				double yScale = requestedSize.getHeight() * 1.0
						/ bmp.getHeight();

				if (mSpec.isKeepAspectRatio()) {
					if (xScale < yScale) {
						yScale = xScale;
					} else {
						xScale = yScale;
					}
				}

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp,
						(int) (bmp.getWidth() * xScale),
						(int) (bmp.getHeight() * yScale), false);
				bmp.recycle();
				bmp = scaledBitmap;
			}
		}
		return bmp;
	}

	private PixelSize getScalingSize() {
		// For example, an unscaled 30000-byte file gets the spec's size, while an unscaled
		// 10000-byte file or any file not marked unscaled gets null, which means a full decode.
		return mUnscaled && mFile.length() > SMALL_IMAGE_SIZE ? mSpec.getSize()
				: null;
	}

	public File getFile() {
		return mFile;
	}

	public PixelSize getRequestedSize() {
		return mSpec.getSize();
	}

	public ThumbSpec getSpec() {
		return mSpec;
	}

	@Override
	public String toString() {
		return mFile.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj instanceof HPBitmapFile) {
			HPBitmapFile other = (HPBitmapFile) obj;
			// Two objects for the same file differ when only one of them has a scaling size.
			isEqual = other.mFile.equals(mFile)
					&& (mScalingSize == null ? other.mScalingSize == null
							: mScalingSize.equals(other.mScalingSize));
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		int hashcode = mFile.hashCode();
		hashcode += mScalingSize == null ? 0 : mScalingSize.hashCode();
		return hashcode;
	}

}

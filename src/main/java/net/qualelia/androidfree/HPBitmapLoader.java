package net.qualelia.androidfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class HPBitmapLoader {

	/**
	 * Stock BitmapFactory.Options object, shared and never modified. (see
	 * {@link BitmapFactory#decodeFile(String, BitmapFactory.Options)}.
	 */
	private static final BitmapFactory.Options STOCK_BITMAP_OPTIONS =
			new BitmapFactory.Options();

	/**
	 * Loads the file as a bitmap object.
	 *
	 * @param file file
	 * @param scaleToSize if not null, then the image is subsampled such that it's width and
	 *     height come close to {@code scaleToSize}.
	 */
	public static Bitmap loadBitmapFromFile(String requestor, File file, PixelSize scaleToSize) {
		HPLog.d("BITLOAD", "[" + requestor + "] Loading bitmap from file: " + file
				+ " (size: " + file.length()  + ", dim: " + scaleToSize + ")");

		return BitmapFactory.decodeFile(file.toString(),
				getBitmapLoadOptions(file, scaleToSize));
	}

	private static BitmapFactory.Options getBitmapLoadOptions(File file, PixelSize dim) {
		BitmapFactory.Options options;

		// If we don't have any limiting size hint, then don't do anything fancy.
		if (dim == null) {
			// This object is shared, so it must never be modified.
			options = STOCK_BITMAP_OPTIONS;
		} else {
			// Get the image's native dimensions.
			options = new BitmapFactory.Options();
			// The bounds pass reads only the dimensions and allocates no pixels. The flag is
			// cleared again before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.toString(), options);
			options.inJustDecodeBounds = false;

			// If we have a hint and the native dimension exceeds it, then
			// set the sample size to the max possible
			if (dim.getWidth() < options.outWidth || dim.getHeight() < options.outHeight) {
				int sampleX = options.outWidth / dim.getWidth();
				int sampleY = options.outHeight / dim.getHeight();
				// The larger ratio is used so that both sides come near the hint. 1600x1200 into
				// 400x400 gives ratios 4 and 3, so the sample is 4 and the result is 400x300.
				// BitmapFactory may round the sample down to a power of two.
				int sample = sampleX > sampleY ? sampleX : sampleY;
				if (sample > 1) {
					options.inSampleSize = sample;
					HPLog.d("BITMAPLOADER", "Setting sample size: " + sample
							+ " for bitmap " + file + " (" + dim + ")");
				}
			}
		}
		return options;
	}

}

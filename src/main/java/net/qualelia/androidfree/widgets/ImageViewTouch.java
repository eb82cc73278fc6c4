/*
 * Shows a bitmap through an image matrix made of two parts. A base matrix scales the bitmap to fit
 * the view and centers it, and is recomputed on every layout. A supplementary matrix collects zoom
 * and pan. Every change rebuilds the display matrix as the base followed by the supplementary
 * matrix, applies it, and calls center to keep the image centered or aligned to the edges. Fitting
 * needs the view's size, so setting a bitmap before the first layout is stored as a runnable and
 * replayed from onLayout.
 */
package net.qualelia.androidfree.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView showing a RotateBitmap. The base matrix fits the bitmap to the
 * view; the supplementary matrix holds the user's zoom and pan on top of it.
 * getScale() is the zoom relative to the fitted size.
 */
public class ImageViewTouch extends ImageView {
	/**
	 * zoomIn multiplies the zoom by this factor and zoomOut divides by it. From 1.0, zoomIn gives
	 * 1.25, then 1.5625, limited by the max zoom.
	 */
	private static final float ZOOM_STEP = 1.25f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * A reused buffer for Matrix.getValues in getScale, so reading the zoom allocates nothing.
	 */
	private final float[] mMatrixValues = new float[9];

	private RotateBitmap mBitmapDisplayed;
	private float mMinZoom = 1.0f;
	/**
	 * Both default to 1.0, so zoomTo always ends at 1.0 until setMinZoom or setMaxZoom widens the
	 * range.
	 */
	private float mMaxZoom = 1.0f;

	/**
	 * A pending setImageRotateBitmapResetBase call, recorded while the view had no width; only the
	 * latest such call is kept.
	 */
	private Runnable mOnLayoutRunnable;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			// Cleared before running: if the width is still 0, the replayed call stores a fresh
			// runnable, and clearing afterwards would erase it.
			mOnLayoutRunnable = null;
			r.run();
		}
		if (mBitmapDisplayed != null) {
			// Layout can change the view's size, so the fit is recomputed here while the
			// supplementary zoom and pan are kept.
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
			center(true, true);
		}
	}

	/**
	 * Removes the image and any zoom or pan. The bitmap is not recycled, it
	 * may still be held by a cache.
	 */
	public void clear() {
		setImageRotateBitmapResetBase(null, true);
	}

	/**
	 * Shows the bitmap fitted to the view. With resetSupp the zoom and pan go
	 * back to none, otherwise they are kept. Before the first layout the call
	 * is deferred until the view size is known.
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		// Only the width decides whether the view has been laid out.
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null && bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
			mBitmapDisplayed = bitmap;
			setImageBitmap(bitmap.getBitmap());
		} else {
			mBaseMatrix.reset();
			mBitmapDisplayed = null;
			setImageBitmap(null);
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		// The smaller ratio makes the whole bitmap fit. A 2000×1000 bitmap in a 500×500 view gets
		// min(0.25, 0.5) = 0.25 and is shown at 500×250.
		float scale = Math.min(viewWidth / w, viewHeight / h);

		matrix.reset();
		matrix.postScale(scale, scale);
		// Centers the scaled bitmap; in the same example it moves down by (500 − 250) / 2 = 125.
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the supplementary matrix after the base one, so zoom and pan act in
		// view coordinates on the image that is already fitted.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * Current zoom, 1.0 being the fitted size.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// Only the X scale is read. Every scale posted to the supplementary matrix here is
		// uniform, so it equals the Y scale.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Moves the image so that it is centered when smaller than the view, and
	 * leaves no empty border on a side when larger.
	 */
	private void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed == null) {
			return;
		}
		// The bitmap's own bounds are mapped through the full display matrix to find where it lies
		// on screen.
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
				mBitmapDisplayed.getBitmap().getHeight());
		getImageViewMatrix().mapRect(rect);

		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				// For example, an image 300 high with its top at 40 in a view 500 high moves by
				// (500 − 300) / 2 − 40 = 60, which puts its top at 100.
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				// When the image is larger than the view, a gap at the top or bottom is closed by
				// moving that edge to the view's edge.
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		// The correction goes into the supplementary matrix, so it lasts across later base
		// recomputations.
		postTranslate(deltaX, deltaY);
	}

	private void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Pans by (dx, dy), then pulls the image back inside the view.
	 */
	public void postTranslateCenter(float dx, float dy) {
		postTranslate(dx, dy);
		center(true, true);
	}

	/**
	 * Zooms to the given scale, within the min and max zoom, keeping the
	 * point (centerX, centerY) of the view in place.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		} else if (scale < mMinZoom) {
			scale = mMinZoom;
		}
		// deltaScale turns the absolute target into a relative step: at zoom 2, a target of 3
		// posts 1.5. The pivot keeps (centerX, centerY) fixed before center may shift the image.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/**
	 * Zooms around the center of the view.
	 */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/**
	 * Brings the point (x, y) of the view to its center and zooms there.
	 */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		// The translation first brings the point (x, y) to the view's center, so the zoom that
		// follows pivots on that point.
		mSuppMatrix.postTranslate(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	public void zoomIn() {
		zoomTo(getScale() * ZOOM_STEP);
	}

	public void zoomOut() {
		zoomTo(getScale() / ZOOM_STEP);
	}
}

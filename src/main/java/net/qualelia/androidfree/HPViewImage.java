/*
 * Shows one image at a time from a file list passed in the intent extras, moving through it by
 * buttons, left/right keys and horizontal swipes, and zooming by zoom buttons, double taps and
 * drags. loadCurrentImage picks a thumbnail size for the selected index and asks the thumbnail
 * cache for it. The cache answers through loadedDrawable, which binds the bitmap only if that file
 * is still selected. The selected index, the last requested file and size, and the control
 * visibility flag are shared by the navigation, loading and fade code. Each interaction restarts a
 * two-second timer that hides the controls, and nothing is changed while paused.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;

import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.sharelib.IHPCachingFileSystem;
import net.qualelia.androidfree.widgets.ActionMenuButton;
import net.qualelia.androidfree.widgets.ImageViewTouch;
import net.qualelia.androidfree.widgets.RotateBitmap;

public class HPViewImage extends HPBaseActivity implements View.OnClickListener,
		HPFileDrawableCache.DrawableLoadListener, HPThumbnailDrawableCache.DrawableViewCheck {

	private static final String TAG = "HPIMG";
	private static final float IMAGE_ZOOM_MINIMUM = 0.4f;
	private static final float IMAGE_ZOOM_MAXIMUM = 4.0f;

	/**
	 * Handed to the thumbnail cache in onCreate, which decodes through it.
	 */
	private final HPFileDrawableCache mFileDrawableCache = new HPFileDrawableCache();

	/**
	 * Created with the activity, so the fade runnable runs on the thread that built it.
	 */
	private Handler mHandler = new Handler();

	private IHPCachingFileSystem mFilesystem;

	private ArrayList<HPFile> mImageList;
	/**
	 * Stays -1 until onCreate reads the extra; hasNext and hasPrevious both return false for a
	 * negative index.
	 */
	private int mSelectedImageIndex = -1;
	private ImageViewTouch mImageView;
	private ImageView mPrevImage;
	private ImageView mNextImage;
	private ImageView mFirstImage;
	private ImageView mLastImage;
	private View mProgressPanel;
	private View mButtonPanel;
	private ActionMenuButton mHiresButton;
	private View mRootView;
	private GestureDetector mGestureDetector;

	private ZoomButtonsController mZoomButtonsController;

	/**
	 * Starts true, so setControlsVisible(true) does nothing until the controls have been hidden
	 * once; only a change of state is applied.
	 */
	private boolean mControlsVisible = true;
	/**
	 * Requested at 1024x1024. This object's identity is compared in loadCurrentImage, and its size
	 * object's identity in loadedDrawable.
	 */
	private static final ThumbSpec HIRES = new ThumbSpec("ViewImage", new PixelSize(
			1024, 1024), true, true);
	private HPThumbnailDrawableCache mThumbCache;
	/**
	 * Set from each bound bitmap; while true the hires button stays hidden.
	 */
	private boolean mShowingHiresImage = false;

	/**
	 * The last requested file and size pair, compared by reference so that a repeated request for
	 * the same pair starts no new load.
	 */
	private HPFile mLastViewedFile;
	private ThumbSpec mLastViewedThumbSpec;

	/**
	 * While true, fades are neither scheduled nor applied.
	 */
	private boolean mPaused = false;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	private ThumbSpec mScreenSizeSpec;

	/**
	 * Posted by fadeOutControlsLater and removed in onPause.
	 */
	private final Runnable mFadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			fadeOutControlsNow();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewimage);

		// Sized to the current screen; used for remote files that have no cached hires copy.
		mScreenSizeSpec = new ThumbSpec("ViewImageSmall", PixelSize.getScreenSize(this), true, true);
		mImageView = ((ImageViewTouch) findViewById(R.id.viewimage_image));
		mImageView.setMinZoom(IMAGE_ZOOM_MINIMUM);
		mImageView.setMaxZoom(IMAGE_ZOOM_MAXIMUM);
		mPrevImage = ((ImageView) findViewById(R.id.viewimage_prev));
		mNextImage = ((ImageView) findViewById(R.id.viewimage_next));
		mFirstImage = ((ImageView) findViewById(R.id.viewimage_first));
		mLastImage = ((ImageView) findViewById(R.id.viewimage_last));
		mButtonPanel = findViewById(R.id.viewimage_buttonpanel);
		mHiresButton = ((ActionMenuButton) findViewById(R.id.viewimage_menu_hires));
		mRootView = findViewById(R.id.viewimage_rootLayout);
		mProgressPanel = findViewById(R.id.viewimage_progress);
		// Needs every view above to be looked up first, since it registers listeners on them.
		attachTouchEvents();

		Bundle extras = getIntent().getExtras();
		mImageList = (ArrayList<HPFile>) extras
				.get("net.qualelia.androidfree.FILELIST");
		mSelectedImageIndex = (Integer) extras
				.get("net.qualelia.androidfree.FILEINDEX");
		// Must run after the list is read, because the cache is chosen from the first file; the
		// thumbnail cache below needs the filesystem in turn.
		mFilesystem = getFilesystem();
		mThumbCache=new HPThumbnailDrawableCache(mFilesystem,mFileDrawableCache);
	}

	@Override
	protected void onPause() {
		HPLog.d(TAG, "************* ViewImage PAUSE *******************");
		mPaused = true;
		// Drops the pending fade so that it does not fire while the activity is paused.
		mHandler.removeCallbacks(mFadeOutRunnable);
		super.onPause();
	}

	private void attachTouchEvents() {
		mPrevImage.setOnClickListener(this);
		mNextImage.setOnClickListener(this);
		mLastImage.setOnClickListener(this);
		mFirstImage.setOnClickListener(this);
		mRootView.setOnClickListener(this);
		mHiresButton.setOnClickListener(this);

		attachGestureEvents();
		attachZoomController();
	}

	private void attachZoomController() {
		mZoomButtonsController = new ZoomButtonsController(mImageView);
		// Not auto-dismissed, so the zoom buttons appear and disappear only through
		// setControlsVisible and the window attach and detach callbacks.
		mZoomButtonsController.setAutoDismissed(false);
		mZoomButtonsController.setZoomSpeed(100);
		mZoomButtonsController
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
					public void onZoom(boolean zoomIn) {
						fadeOutControlsLater();
						if (zoomIn) {
							mImageView.zoomIn();
						} else {
							mImageView.zoomOut();
						}
						// Keeps the buttons on screen after a zoom step, even if the fade has
						// already hidden them.
						mZoomButtonsController.setVisible(true);
						updateZoomButtonsEnabled();
					}

					public void onVisibilityChanged(boolean visible) {
						if (visible) {
							updateZoomButtonsEnabled();
						}
					}
				});
	}

	private void attachGestureEvents() {
		mGestureDetector = new GestureDetector(this,
				new ImageGestureListener());

		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the root pushes the fade back before the gesture is decoded;
				// returning true consumes the event, so root taps are handled by
				// onSingleTapConfirmed.
				fadeOutControlsLater();
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Returns null when the list is null or empty; otherwise the cache for the first file serves
	 * the whole list.
	 */
	private IHPCachingFileSystem getFilesystem() {
		IHPCachingFileSystem result = null;
		if (mImageList != null && !mImageList.isEmpty()) {
			HPFile f = mImageList.get(0);
			result = HPSharedData.getInstance().getCacheForFile(f, this);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		// Because the last requested file and size survive a pause, resuming on the same image
		// with the same preferred size starts no new load.
		loadCurrentImage(false);
		fadeOutControlsLater();
	}

	public void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();
		} catch (Exception e) {
			// ignore
		}
		// The zoom buttons are shown as soon as the window exists, matching the controls' initial
		// visible state.
		mZoomButtonsController.setVisible(true);
	}

	public void onDetachedFromWindow() {
		mZoomButtonsController.setVisible(false);
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Create a delayed command, removing previous callback if necessary, to
	 * fade out unnecesary widgets on the screen.
	 */
	protected void fadeOutControlsLater() {
		// Remove then post keeps at most one pending fade, so each call moves the deadline to 2000
		// ms from now.
		if (!mPaused) {
			mHandler.removeCallbacks(mFadeOutRunnable);
			mHandler.postDelayed(mFadeOutRunnable, 2000);
		}
	}

	/**
	 * Set the visibility of a view, optionally with a fade animation.
	 */
	protected void setViewVisible(View view, boolean visible, boolean animated) {
		int viewVisibility = view.getVisibility();
		boolean viewVisible = viewVisibility == View.VISIBLE;
		// Acts only on a change. Hiding uses INVISIBLE, so the view keeps its layout space, and an
		// animated change fades alpha over 500 ms.
		if (viewVisible != visible) {
			if (animated) {
				Animation anim = (visible) ? new AlphaAnimation(0.0f, 1.0f)
						: new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(500);
				view.startAnimation(anim);
			}
			view.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Set whether the previous/first and next/last navigation buttons are
	 * visible.
	 */
	protected void setNavigationVisible(boolean previousVisible, boolean nextVisible) {
		// Previous and next fade; first and last switch at once.
		setViewVisible(mPrevImage, previousVisible, true);
		setViewVisible(mNextImage, nextVisible, true);
		setViewVisible(mFirstImage, previousVisible, false);
		setViewVisible(mLastImage, nextVisible, false);
	}

	/**
	 * Set whether the main controls (bottom bar, navigation) are visible.
	 */
	protected void setControlsVisible(boolean visible) {
		// Example: at index 0 of three images, showing the controls hides previous/first and shows
		// next/last, and the hires button shows only if a lower-resolution bitmap is on screen.
		if (!mPaused && mControlsVisible != visible) {
			setViewVisible(mButtonPanel, visible, true);
			setViewVisible(mHiresButton, visible && !mShowingHiresImage, false);
			setNavigationVisible(visible && hasPrevious(), visible && hasNext());
			mZoomButtonsController.setVisible(visible);
			mControlsVisible = visible;
		}
	}

	protected void updateZoomButtonsEnabled() {
		float scale = mImageView.getScale();
		// Example: at scale 4.0 zoom-in is disabled; at 0.4 zoom-out is disabled.
		mZoomButtonsController.setZoomInEnabled(scale < IMAGE_ZOOM_MAXIMUM);
		mZoomButtonsController.setZoomOutEnabled(scale > IMAGE_ZOOM_MINIMUM);
	}

	/**
	 * Update the visibility of the navigation buttons. Only performed if
	 * controls are visible
	 */
	protected void enableNavigation() {
		// While hidden, the new index is applied the next time setControlsVisible(true) runs.
		if (mControlsVisible) {
			setNavigationVisible(hasPrevious(), hasNext());
		}
	}

	/**
	 * Brings up all controls immediately
	 */
	protected void fadeInControlsNow() {
		setControlsVisible(true);
	}

	/**
	 * Fades out controls immediately
	 */
	protected void fadeOutControlsNow() {
		setControlsVisible(false);
	}

	/**
	 * Return true if there is a next image in the list.
	 */
	public boolean hasNext() {
		// Example: with five images, index 3 gives 3 < 4, true; index 4 gives false.
		return (mSelectedImageIndex >= 0)
				&& (mSelectedImageIndex < (mImageList.size() - 1));
	}

	/**
	 * Return true if there is a previous image in the list.
	 */
	public boolean hasPrevious() {
		return mSelectedImageIndex > 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			viewPreviousImage();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			viewNextImage();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// Any other registered view, such as the root, brings the controls back; every branch then
		// restarts the fade timer below.
		switch (v.getId()) {
		case R.id.viewimage_prev:
			viewPreviousImage();
			break;
		case R.id.viewimage_next:
			viewNextImage();
			break;
		case R.id.viewimage_first:
			loadImage(0);
			break;
		case R.id.viewimage_last:
			loadImage(mImageList.size() - 1);
			break;
		case R.id.viewimage_menu_hires:
			loadCurrentImage(true);
			break;
		default:
			fadeInControlsNow();
		}
		fadeOutControlsLater();
	}

	/**
	 * Return the current image HPFile that's being viewed.
	 */
	protected HPFile getCurrentImageFile() {
		// The index must be inside the list, or ArrayList.get throws IndexOutOfBoundsException.
		return mImageList.get(mSelectedImageIndex);
	}

	/**
	 * Load and view the given image index.
	 * 
	 * @param newIndex
	 */
	protected void loadImage(int newIndex) {
		// No bounds check; callers pass 0 or the last index.
		mSelectedImageIndex = newIndex;
		loadCurrentImage(false);
	}

	/**
	 * Load the a thumbnail drawable for the current filename at the appropriate
	 * size.
	 * 
	 * @param forceHires
	 */
	protected void loadCurrentImage(boolean forceHires) {
		// Runs first so the buttons match the new index even when no load is needed.
		enableNavigation();
		HPFile currentFile = getCurrentImageFile();
		ThumbSpec preferredSpec = (forceHires) ? HIRES
				: getPreferredThumbSpecForFile(currentFile);
		// Reference comparison: a load starts only when the file or the spec object changes.
		// Pressing hires while HIRES is already current does nothing, and a pending load goes on.
		if ((currentFile != mLastViewedFile)
				|| (preferredSpec != mLastViewedThumbSpec)) {
			mFilesystem.cancelPendingThumbnailFetches();
			setViewVisible(mProgressPanel, true, false);
			HPLog.d(TAG, "Loading current image in slideshow: " + currentFile + " ("
					+ (mSelectedImageIndex + 1) + "/" + mImageList.size() + ")");
			// The old bitmap is cleared only for a new file, so moving the same file up to hires
			// leaves the lower-resolution image shown until the new one arrives.
			if (currentFile != mLastViewedFile) {
				mImageView.clear();
			}
			mThumbCache.loadDrawableForFile(currentFile,
					preferredSpec, this, this);
			// Recorded only after the request, so a repeated call for this pair skips the block
			// above.
			mLastViewedFile = currentFile;
			mLastViewedThumbSpec = preferredSpec;
		}
	}

	/**
	 * Return the preferred ThumbSpec to load for the given filename.
	 * 
	 * @param file
	 */
	protected ThumbSpec getPreferredThumbSpecForFile(HPFile file) {
		ThumbSpec result = null;
		if (file.isLocalFile()) {
			// local files are preferably loaded at full resolution
			result = HIRES;
		} else {
			// remote files are preferably loaded at screen resolution, unless
			// we have a higher-res version cached
			HPBitmapFile cachedHires = mFilesystem.getCachedThumbnail(file,
					HIRES);
			result = (cachedHires != null) ? HIRES : mScreenSizeSpec;
		}
		return result;
	}

	/**
	 * Advance to the next image in the list and load it.
	 */
	protected void viewNextImage() {
		// At the last image nothing changes, so swipes, keys and taps past the end are ignored.
		if (hasNext()) {
			mSelectedImageIndex++;
			loadCurrentImage(false);
		}
	}

	/**
	 * Go back to the previous image in the list and load it.
	 */
	protected void viewPreviousImage() {
		if (hasPrevious()) {
			mSelectedImageIndex--;
			loadCurrentImage(false);
		}
	}

	@Override
	public void loadedDrawable(HPBitmapFile localFile, Bitmap drawable,
			Object token) {
		// A callback can arrive after the user has moved on; the token is checked against the
		// current file and stale bitmaps are dropped, leaving the progress panel up.
		if (drawable != null && isDrawableInView((HPFile) token)) {
			// Compares size objects by reference, so only a bitmap requested with HIRES's own size
			// counts as hires.
			mShowingHiresImage = localFile.getRequestedSize()==HIRES.getSize();
			setViewVisible(mHiresButton, mControlsVisible&&!mShowingHiresImage, true);
			HPLog.d(TAG, "Binding drawable " + drawable + " for file " + token);
			mImageView.setImageRotateBitmapResetBase(new RotateBitmap(drawable),
					true);
			// The progress panel is hidden only when a bitmap is actually bound.
			setViewVisible(mProgressPanel, false, false);
		}
	}

	@Override
	public boolean isDrawableInView(HPFile file) {
		// Reference equality with the selected list entry, the same object loadCurrentImage passed
		// to the cache.
		return getCurrentImageFile()==file;
	}

	/**
	 * Distances are in pixels and the fling velocity is in pixels per second.
	 */
	private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// At 1.0 or below, drags do nothing; the sign flip moves the image along with the
			// finger.
			if (mImageView.getScale() > 1.0f) {
				// If we're zoomed in, pressing on the image makes you feel like you
				// are dragging a sheet of paper, not the camera. This is just the reverse
				mImageView.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			fadeInControlsNow();
			fadeOutControlsLater();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			HPLog.d(TAG, "Double tap! Event: " + e);
			// Toggle: above 2x returns to 1x, otherwise zooms to 3x around the tap point. Example:
			// at 1.5 it goes to 3x, and a second double tap returns to 1x.
			if (mImageView.getScale() > 2.0f) {
				HPLog.d(TAG, "Zooming to normal scale");
				mImageView.zoomTo(1.0f);
			} else {
				HPLog.d(TAG, "Zooming to 3x");
				mImageView.zoomToPoint(3.0f, e.getX(), e.getY());
			}
			return true;
		}
		

		public void onShowPress(MotionEvent ev) {
			Log.d("onShowPress", ev.toString());
		}

		public void onLongPress(MotionEvent ev) {
			Log.d("onLongPress", ev.toString());
		}

		public boolean onDown(MotionEvent ev) {
			Log.d("onDownd", ev.toString());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A drift of more than 250 pixels vertically is not a swipe. Example: moving from
				// x=400 to x=250 is 150 > 120, so with a speed over 200 the next image loads.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewNextImage();
				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewPreviousImage();
				}
			} catch (Exception e) {
				// nothing
			}
			// Always returns false, whether or not an image changed; exceptions while reading the
			// events are dropped.
			return false;
		}
	}
}

/*
 * Takes over a touch that lands on a row's visible drag handle, draws that row into a bitmap and
 * paints the bitmap under the finger while it moves. On release it reports either a removal or a
 * drop to the listeners. startDrag sets the drag state, onTouchEvent updates it on move and ends
 * it through stopDrag on up or cancel, and dispatchDraw paints the snapshot over the rows.
 * Listeners only receive positions; reordering the data is up to them.
 */
package net.qualelia.androidfree.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.R;
import net.qualelia.androidfree.listeners.DragListener;
import net.qualelia.androidfree.listeners.DropListener;
import net.qualelia.androidfree.listeners.RemoveListener;

/**
 * ListView whose rows can be moved by pressing their drag handle
 * (R.id.drag_btn) and dropping them over another row. A row dragged sideways
 * by more than half the list width is removed instead. Dragging only starts
 * while a drop or remove listener is set.
 */
public class DragNDropListView extends ListView {
	private static final String TAG = "DragNDropListView";

	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	/**
	 * Drag state, set by startDrag and reset by stopDrag. mDragBitmap is non-null exactly while a
	 * drag image is to be drawn.
	 */
	private boolean mDragging = false;
	private int mStartPosition;
	private View mDraggedItem;
	private int mStartX;
	private int mDragPointOffset;
	private Bitmap mDragBitmap;
	private int mDragX;
	private int mDragY;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void removeListeners() {
		mDragListener = null;
		mDropListener = null;
		mRemoveListener = null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true from the intercept takes the gesture away from the child rows, so its
		// later events go to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A down event that reaches this view directly can also start a drag. Any other event
		// while no drag is running goes to ListView, so scrolling and clicks work as usual.
		if (!mDragging && !(ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev))) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragX = x;
			mDragY = y;
			// invalidate makes dispatchDraw paint the snapshot at the new point.
			invalidate();
			if (mDragListener != null) {
				mDragListener.onDrag(mStartPosition, getPositionAt(y), this);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopDrag();
			// The sideways distance takes precedence over a drop. On a list 480 pixels wide, a
			// drag that starts at x 100 and is released at x 350 moves 250, which is more than
			// 240, so the row is removed whatever y is.
			if (mRemoveListener != null && Math.abs(x - mStartX) > getWidth() / 2) {
				HPLog.d(TAG, "Remove " + mStartPosition);
				mRemoveListener.onRemove(mStartPosition);
			} else if (mDropListener != null) {
				// The target comes from y at release, so releasing above or below the rows drops
				// at the first or last visible position.
				int to = getPositionAt(y);
				HPLog.d(TAG, "Drop " + mStartPosition + " at " + to);
				mDropListener.onDrop(mStartPosition, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when the event is on the drag handle of a row.
	 */
	private boolean startDrag(MotionEvent ev) {
		if (mDropListener == null && mRemoveListener == null) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into a child index.
		View item = getChildAt(position - getFirstVisiblePosition());
		View handle = item.findViewById(R.id.drag_btn);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		((ViewGroup) item).offsetDescendantRectToMyCoords(handle, r);
		if (!r.contains(x - item.getLeft(), y - item.getTop())) {
			return false;
		}

		mDragging = true;
		mStartPosition = position;
		mDraggedItem = item;
		mStartX = x;
		mDragX = x;
		mDragY = y;
		// The distance from the row's top to the finger is kept so the snapshot stays at the same
		// place under the finger while it moves.
		mDragPointOffset = y - item.getTop();

		// The image is taken before the listener hides the row.
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(mDragBitmap));
		if (mDragListener != null) {
			mDragListener.onStartDrag(item);
		}
		invalidate();
		return true;
	}

	private void stopDrag() {
		mDragging = false;
		if (mDragListener != null) {
			mDragListener.onStopDrag(mDraggedItem);
		}
		mDraggedItem = null;
		// recycle frees the pixels at once, and the null stops dispatchDraw from drawing the
		// snapshot.
		mDragBitmap.recycle();
		mDragBitmap = null;
		invalidate();
	}

	/**
	 * Position of the row at height y. Unlike pointToPosition this also finds
	 * the hidden dragged row; above or below the rows it gives the first or
	 * last visible position.
	 */
	private int getPositionAt(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Rows are checked top to bottom by their bottom edges. With bottoms at 100, 200 and
			// 300 and first visible position 12, y 150 gives 13 and y 400 gives 14.
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		// With no child rows at all this gives the first visible position minus one.
		return getFirstVisiblePosition() + count - 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// x follows the horizontal movement from the touch-down point, and y keeps the finger
			// mDragPointOffset below the image's top.
			canvas.drawBitmap(mDragBitmap, mDragX - mStartX, mDragY - mDragPointOffset, null);
		}
	}
}

/*
 * Makes a WebView a nested-scrolling child. The NestedScrollingChild methods forward to a
 * NestedScrollingChildHelper. onTouchEvent turns vertical drags into pre-scroll and scroll
 * dispatches to a parent, then passes an adjusted copy of the event to WebView. A down event
 * starts a nested scroll on the vertical axis, and up, cancel or a pointer change stops it.
 * nestedOffsetY accumulates how far the parent moved this view during one gesture, so later events
 * are shifted to match.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A web view which can scroll nested and which doesn't have nested scrolling disabled
 */

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private NestedScrollingChildHelper childHelper;
	private int nestedOffsetY;
	/**
	 * Out-arrays reused by the helper for every dispatch; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Previous touch y, corrected by any parent offset, from which each move's delta is taken.
	 */
	private int lastTouchY;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initHelper();
	}

	private void initHelper() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
										int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// Type 0 is the touch type, the same one used by startNestedScroll and stopNestedScroll
		// here.
		return childHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;

		// Works on a copy so offsetting its location leaves the caller's event unchanged; the copy
		// is recycled before returning.
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		int eventY = (int) ev.getY();
		event.offsetLocation(0, nestedOffsetY);

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up. Example: last 300, now 280 gives deltaY 20.
				int deltaY = lastTouchY - eventY;
				// Start with nested pre scrolling
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					event.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				// Relay the rest of the scroll to the nested scrolling parent
				int oldY = getScrollY();
				lastTouchY = eventY - scrollOffset[1];
				// Clamps at the top. Example: scrollY 5 and deltaY -20 give newScrollY 0, so -5 is
				// consumed and -15 is left for the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastTouchY -= scrollOffset[1];
					event.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_DOWN:
				lastTouchY = eventY;
				// Start a nested scroll
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
			// Other actions are not passed to WebView and return false.
			default:
				break;
		}
		event.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(0);
	}

}

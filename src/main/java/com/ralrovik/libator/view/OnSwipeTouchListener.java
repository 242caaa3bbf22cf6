/*
 * Turns touch events on a view into swipe callbacks: onTouch passes each event to a gesture
 * detector, whose fling handler picks the dominant axis and calls one of four hooks, returning
 * that hook's result. Subclasses override the hooks, which return false by default.
 */
package com.ralrovik.libator.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public boolean onSwipeRight() { return false; }

	public boolean onSwipeLeft() { return false; }

	public boolean onSwipeTop() { return false; }

	public boolean onSwipeBottom() { return false; }

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			// With either event null, no hook runs and the fling reports false.
			if (e1 != null && e2 != null) {
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// The larger displacement picks the axis, and a tie goes vertical. Example:
					// dx=150, dy=30, velocityX=400 passes both thresholds of 100 and calls
					// onSwipeRight, while dx=80 calls nothing.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								result = onSwipeRight();
							} else {
								result = onSwipeLeft();
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								result = onSwipeBottom();
							} else {
								result = onSwipeTop();
							}
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			return result;
		}
	}
}

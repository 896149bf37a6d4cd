/*
 * Turns gesture callbacks and raw touch events for a widget into abstract press, drag,
 * scroll-drag, tap and double-tap hooks. A long press records the down point and decides drag
 * mode. Raw MOVE events past the touch slop then go to onScrollDrag or onDragAt, and UP ends them
 * with the matching release. Flags are volatile, and the press highlight is cleared through
 * resetPressState.
 */
package app.widget.touch;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.gesture.GestureListener;

import org.zenvovel.widget.BaseWidget;

public abstract class TouchHandler extends GestureListener {
	public final BaseWidget widget;
	/**
	 * Set once the platform shows a press. On UP outside drag mode it chooses onPressRelease over
	 * onTouchUp.
	 */
	public volatile boolean showPressed = false;
	public volatile boolean dragMode = false;
	/**
	 * Non-null only between a long press and its UP or CANCEL; MOVE events are ignored while it is
	 * null.
	 */
	public volatile Point downPoint = null;
	public volatile boolean moved = false;

	public TouchHandler(BaseWidget widget) {
		this.widget = widget;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (isDoubleTapEnabled()) {
			onDoubleTapAt(toPoint(event));
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		onPressStart(toPoint(event));
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		downPoint = toPoint(event);

		// The subclass decides drag mode for each long press, and moved is cleared so the slop
		// check runs again.
		dragMode = isLongPressAt(downPoint);
		moved = false;
	}

	@Override
	public boolean onScroll(MotionEvent event0, MotionEvent event1, float dX, float dY) {
		resetPressState();
		onDragAt(toPoint(event1));
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		showPressed = true;
		getWidget().showPress(toPoint(event));
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// With double tap enabled, a single tap is reported only once it is confirmed, so it is
		// not mixed up with the first tap of a double tap. Otherwise onSingleTapUp reports it at
		// once.
		if (isDoubleTapEnabled()) {
			onPressRelease(toPoint(event));
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		resetPressState();
		if (!isDoubleTapEnabled()) {
			onPressRelease(toPoint(event));
		}
		return true;
	}

	@Override
	public void handleTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return;

			case MotionEvent.ACTION_MOVE: {
				final Point downPoint = this.downPoint;
				if (downPoint == null) {
					return;
				}
				final Point point = toPoint(event);
				if (!moved) {
					final int threshold = ViewConfiguration.get(getWidget().getContext()).getScaledTouchSlop();
					// For example, with slop 16 and a down point at (100,100), a move to (110,120)
					// has dy 20 > 16, so moved becomes true and later moves skip this check.
					if ((Math.abs(point.x - downPoint.x) > threshold) || (Math.abs(point.y - downPoint.y) > threshold)) {
						moved = true;
					} else {
						// do nothing if finger has moved less than a threshold
						return;
					}
				}
				resetPressState();
				if (dragMode) {
					onScrollDrag(point);
				} else {
					onDragAt(point);
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				downPoint = null;
				resetPressState();
				onTouchCancelled();
				break;

			case MotionEvent.ACTION_UP: {
				if (downPoint != null) {
					downPoint = null;
					final Point point = toPoint(event);
					if (dragMode) {
						onDragRelease(point);
					} else if (showPressed) {
						onPressRelease(point);
					} else {
						onTouchUp(point);
					}
				} else {
					onTouchUp(toPoint(event));
				}
				resetPressState();
				break;
			}
		}
	}

	public final void resetPressState() {
		showPressed = false;
		getWidget().clearPress();
	}

	public static Point toPoint(MotionEvent event) {
		return new Point(Math.round(event.getX()), Math.round(event.getY()));
	}

	public BaseWidget getWidget() {
		return widget;
	}

	public abstract boolean onPressStart(Point p);

	public abstract boolean onDragAt(Point p);

	public abstract boolean onScrollDrag(Point p);

	public abstract boolean onTouchUp(Point p);

	public abstract boolean onPressRelease(Point p);

	public abstract boolean onDragRelease(Point p);

	public abstract boolean onTouchCancelled();

	public abstract boolean isLongPressAt(Point p);

	public abstract boolean isDoubleTapEnabled();

	public abstract boolean onDoubleTapAt(Point p);
}

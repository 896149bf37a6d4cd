/*
 * Extends SimpleOnGestureListener with an abstract handleTouch, which a subclass implements to
 * receive raw MotionEvents besides the gesture callbacks.
 */
package app.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Gesture callbacks, and every raw touch event besides. */
public abstract class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public abstract void handleTouch(MotionEvent event);
}

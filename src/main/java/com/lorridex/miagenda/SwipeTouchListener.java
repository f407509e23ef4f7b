/*
 * Turns raw touch events into horizontal swipe and single-tap callbacks through a GestureDetector.
 * onTouch forwards each event to the detector, whose inner listener claims the down event,
 * compares the fling distances and calls the overridable hooks. Callers subclass this class to
 * react to gestures, and the flag given to the constructor decides whether taps are reported and
 * consumed.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * Fixed at construction; it decides both whether onSingleTap is called and whether the tap is
     * consumed.
     */
    private boolean singleTapC;

    SwipeTouchListener(Context context, boolean singleTap) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        singleTapC = singleTap;
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDown(MotionEvent event) {
            // Returning true claims the gesture; otherwise the detector reports the down event as
            // unhandled, the view stops receiving the rest of the gesture, and no fling is ever
            // detected.
            return true;
        }

        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                // A fling counts as horizontal only when the x distance exceeds the y distance.
                // For example, dx = -40, dy = 10 and vx = -300 calls onSwipeLeft. A horizontal
                // fling below the 5-unit thresholds calls no hook but still returns true.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 5 && Math.abs(velocityX) > 5) {
                        if (diffX > 0)
                            onSwipeRight();
                        if (diffX < 0)
                            onSwipeLeft();
                    }
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            if (singleTapC) onSingleTap();
            return singleTapC;
        }
    }

    // Hooks meant to be overridden by callers to react to gestures
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSingleTap() {
    }
}

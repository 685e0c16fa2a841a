/*
 * Turns raw touch events into left and right swipe callbacks. onTouch passes every event to a
 * GestureDetector and consumes it. The detector's listener claims each down event so the fling
 * after it is delivered. onFling reports only moves that are mostly horizontal, longer than 100 px
 * and faster than 100 px/s. onSwipeLeft and onSwipeRight do nothing until a subclass overrides
 * them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings: finger moving left calls onSwipeLeft, moving
 * right calls onSwipeRight. Screens override the two methods.
 */
public class Swipe implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public Swipe(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without a start event there is no distance to measure, so no swipe is reported.
                if (e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                // Example: dx = -150, dy = 40 and velocityX = -900 is a left swipe; dx = 80 is too
                // short whatever the speed.
                if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) && Math.abs(dx) > SWIPE_DISTANCE
                        && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx < 0)
                        onSwipeLeft();
                    else
                        onSwipeRight();
                    return true;
                }
                return false;
            }
        });
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
}

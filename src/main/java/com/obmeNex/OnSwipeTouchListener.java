/*
 * A GestureDetector sees every touch event the view receives. Its fling callback decides whether
 * either hook runs, and onTouch decides whether the view still handles the events itself.
 */
package com.obmeNex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling into onSwipeRight or onSwipeLeft, which the screens override. A
 * clickable view keeps its clicks; any other view hands the whole gesture to this listener.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent return true from the start, so a
                // non-clickable view keeps receiving the gesture until the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                // The fling must be mostly horizontal, longer than 100 px and faster than 100
                // px/s. A fling from x 10 to x 300 at a steady y gives dx 290, so onSwipeRight
                // runs.
                if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) && Math.abs(dx) > SWIPE_DISTANCE
                        && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false for a clickable view lets its own click handling see the same events.
        return gestureDetector.onTouchEvent(event) && !v.isClickable();
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}

/*
 * Turns raw touch events into three callbacks. It records the screen Y on down and compares it on
 * up against two distances read once from resources. Outside touches are passed straight on. Only
 * the latest down is kept, so each up is measured from the down that began its gesture.
 */
package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import vn.tb.th.doubletappro.R;

/**
 * Reports touches outside the view and upward swipes on it: past min_height a near swipe, past
 * far_height a far one. The hooks do nothing here; subclasses override them.
 */
public class MyOnTouchListener implements View.OnTouchListener {
    private final float nearHeight;
    private final float farHeight;
    /**
     * Screen Y of the latest ACTION_DOWN, read on the next ACTION_UP.
     */
    private float downY;

    public MyOnTouchListener(Context context) {
        nearHeight = context.getResources().getDimension(R.dimen.min_height);
        farHeight = context.getResources().getDimension(R.dimen.far_height);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is not masked, so pointer actions that carry an index in the high bits fall to
        // default.
        switch (event.getAction()) {
            // Delivered only when the window watches outside touches.
            case MotionEvent.ACTION_OUTSIDE:
                onTouchOutSide(event);
                break;
            case MotionEvent.ACTION_DOWN:
                // Raw Y is in screen coordinates, so moving the view during the gesture doesn't
                // skew the distance.
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Screen Y grows downward, so an upward swipe is positive: down at 1500 and up at
                // 1100 gives 400. With nearHeight 100 and farHeight 300 that is far, 200 would be
                // near, and 50 or a downward swipe would fire nothing.
                float distance = downY - event.getRawY();
                // Far is tested first, so one gesture fires one hook, never both.
                if (distance > farHeight) {
                    onSwipeUpFar();
                } else if (distance > nearHeight) {
                    onSwipeUpNear();
                }
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the matching
        // ACTION_UP.
        return true;
    }

    public void onTouchOutSide(MotionEvent motionEvent) {
    }

    public void onSwipeUpNear() {
    }

    public void onSwipeUpFar() {
    }
}

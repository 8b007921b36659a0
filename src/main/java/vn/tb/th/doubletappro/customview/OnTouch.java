/*
 * Turns raw touch events on a view into four callbacks. Outside touches go straight to
 * onTouchOutSide. Every other event is fed to a GestureDetector whose inner listener maps single
 * taps, long presses and upward flings onto onClick, onLongClick and onSwipeUp.
 */
package vn.tb.th.doubletappro.customview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import vn.tb.th.doubletappro.common.Utils;

/**
 * Base touch listener whose hooks do nothing; subclasses override onClick, onLongClick, onSwipeUp
 * and onTouchOutSide to react.
 */
public class OnTouch implements View.OnTouchListener {

    private Context mContext;
    private GestureDetector gestureDetector;

    public OnTouch(Context context) {
        this.mContext = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_OUTSIDE is handled here and returns true without reaching the detector; any other
        // event returns whatever the detector reports.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
            onTouchOutSide();
        else
            return gestureDetector.onTouchEvent(event);

        return true;
    }

    public void onClick() {
    }

    public void onLongClick() {
    }

    public void onSwipeUp() {
    }

    public void onTouchOutSide() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep tracking the gesture, so taps, long
            // presses and flings can be reported later.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            onLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            float diffY = 0;
            try {
                diffY = e2.getY() - e1.getY();
                Utils.log("diffY " + diffY);
                // Both limits must be exceeded. A 60-pixel move at 150 px/s passes, while a
                // 40-pixel move fails at any speed. Downward flings pass the check but trigger
                // nothing.
                if (Math.abs(diffY) > SWIPE_THRESHOLD
                        && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Non-positive vertical distance means the finger moved upwards
                    if (diffY <= 0) {
                        onSwipeUp();
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The fling is always reported as unconsumed, and onTouch passes that false on to the
            // view.
            return false;
        }
    }
}

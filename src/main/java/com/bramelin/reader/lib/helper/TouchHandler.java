/*
 * Wraps a GestureDetector and forwards its callbacks to a TouchListener, keeping state for each
 * gesture: the raw x of the down event and whether the gesture scrolled or flung. onTouchEvent
 * resets that state on each down and feeds the detector. After the detector has seen an up or
 * cancel, it reports a drag end only if the gesture scrolled without a fling.
 */
package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture detection for horizontally swiped content. Besides the usual gestures it reports the end
 * of a drag (onScrollUp) and a fling (onFling) with the horizontal distance the finger travelled:
 * positive to the right, negative to the left.
 */
public class TouchHandler {

    public interface TouchListener {
        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        /**
         * The finger was lifted after a drag that was not a fling.
         */
        boolean onScrollUp(float distance);

        void onLongPress(MotionEvent e);

        boolean onFling(float distance);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);
    }

    private final TouchListener listener;
    private final GestureDetector gestureDetector;

    /**
     * Raw screen x of the last ACTION_DOWN. Both reported distances are measured from it.
     */
    private float downX;
    /**
     * Set by the detector callbacks during a gesture and cleared on the next down.
     */
    private boolean scrolling;
    private boolean flung;

    public TouchHandler(Context context, final TouchListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                listener.onShowPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                return listener.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Marks the gesture so that onTouchEvent skips onScrollUp for this same up event.
                // The velocity is dropped; only the distance reaches the listener.
                flung = true;
                // Example: down at raw x 500 and a fling ending at 320 gives -180, a leftward
                // swipe.
                return listener.onFling(e2.getRawX() - downX);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            scrolling = false;
            flung = false;
        }

        // Runs before the up check, so a fling detected on this up event has already set flung.
        boolean handled = gestureDetector.onTouchEvent(event);

        // Cancel also ends a drag, so an interrupted drag is reported like a release.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
            scrolling = false;
            if (!flung) {
                // The listener is called first and its answer is ORed with the detector's, so
                // onScrollUp runs even when the detector already handled the event.
                handled = listener.onScrollUp(event.getRawX() - downX) || handled;
            }
        }
        return handled;
    }
}

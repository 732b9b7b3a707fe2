/*
 * Tracks one gesture at a time in the mode field, with startX/startY and startDistance as its
 * anchors. The down event sets the anchors and enters pending. A move past the slop turns pending
 * into drag. A second pointer turns it into zoom. Up, cancel or a lifted pointer during zoom go
 * back to none. Every action the switch handles is followed by onTouchEventHandled.
 */
package com.bramelin.reader.pageview;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Turns raw touch events into drag, pinch-zoom and touch-up callbacks. A drag starts once one
 * finger has moved past the touch slop and reports offsets from where the finger went down. A
 * second finger ends the drag and starts a zoom, which reports its scale relative to the finger
 * distance at zoom start. Taps are not reported: onSingleTapConfirmed is never called.
 */
public class ReaderGestureDetector {

    public interface OnReaderGestureDetectorListener {
        void onDragBegin(float x, float y);

        void onDrag(float x, float y);

        void onDragEnd(float x, float y);

        void onZoomBegin();

        void onZoom(float scaleX, float scaleY, float midX, float midY);

        void onZoomEnd(float x, float y);

        void onTouchUp(float x, float y);

        void onSingleTapConfirmed(float x, float y);

        void onTouchEventHandled();
    }

    /**
     * The pending mode means a finger is down but has not yet moved past the slop. The none mode
     * means no gesture is tracked, even while a finger may still be down.
     */
    private enum Mode {
        none,
        pending,
        drag,
        zoom
    }

    /**
     * Fingers closer than this are not taken as a pinch.
     */
    private static final float MIN_ZOOM_DISTANCE = 10f;

    private final OnReaderGestureDetectorListener listener;
    /**
     * Eight density-independent pixels converted with the system display density: at density 2
     * this is 16 px.
     */
    private final float touchSlop = 8 * Resources.getSystem().getDisplayMetrics().density;
    private Mode mode = Mode.none;
    private float startX;
    private float startY;
    private float startDistance;
    private float midX;
    private float midY;

    public ReaderGestureDetector(OnReaderGestureDetectorListener listener) {
        this.listener = listener;
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                mode = Mode.pending;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second pointer can start a zoom, so a third one is ignored. If the
                // fingers are 10 px or closer, the mode is unchanged and a running drag goes on.
                if (event.getPointerCount() == 2) {
                    float distance = distance(event);
                    if (distance > MIN_ZOOM_DISTANCE) {
                        if (mode == Mode.drag) {
                            // The drag end uses pointer 0, which may differ from the finger that
                            // started the drag.
                            listener.onDragEnd(event.getX(0) - startX, event.getY(0) - startY);
                        }
                        startDistance = distance;
                        updateMidPoint(event);
                        mode = Mode.zoom;
                        listener.onZoomBegin();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.pending) {
                    // The slop is checked per axis, not by distance: with a 16 px slop, a move of
                    // 12 px on each axis stays pending.
                    if (Math.abs(event.getX() - startX) > touchSlop || Math.abs(event.getY() - startY) > touchSlop) {
                        mode = Mode.drag;
                        listener.onDragBegin(startX, startY);
                    }
                }
                if (mode == Mode.drag) {
                    // Offsets are from the down point, not the previous move: down at x=100 and
                    // now at x=130 gives 30.
                    listener.onDrag(event.getX() - startX, event.getY() - startY);
                } else if (mode == Mode.zoom && event.getPointerCount() >= 2) {
                    // startDistance is above 10, so there is no division by zero. For example, 200
                    // px at start and 300 px now gives a scale of 1.5.
                    float scale = distance(event) / startDistance;
                    updateMidPoint(event);
                    listener.onZoom(scale, scale, midX, midY);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on screen does not drag until it is lifted and put down again.
                if (mode == Mode.zoom) {
                    mode = Mode.none;
                    listener.onZoomEnd(midX, midY);
                }
                break;

            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                if (mode == Mode.drag) {
                    listener.onDragEnd(x - startX, y - startY);
                }
                // onTouchUp follows every up, whether the gesture was a drag, a zoom or a simple
                // press.
                mode = Mode.none;
                listener.onTouchUp(x, y);
                break;

            // A cancel closes the open drag or zoom but sends no onTouchUp.
            case MotionEvent.ACTION_CANCEL:
                if (mode == Mode.drag) {
                    listener.onDragEnd(event.getX() - startX, event.getY() - startY);
                } else if (mode == Mode.zoom) {
                    listener.onZoomEnd(midX, midY);
                }
                mode = Mode.none;
                break;

            default:
                // Unhandled actions return false and skip onTouchEventHandled.
                return false;
        }
        listener.onTouchEventHandled();
        return true;
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void updateMidPoint(MotionEvent event) {
        midX = (event.getX(0) + event.getX(1)) / 2;
        midY = (event.getY(0) + event.getY(1)) / 2;
    }
}

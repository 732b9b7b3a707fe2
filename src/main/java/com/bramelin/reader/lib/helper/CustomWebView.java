/*
 * WebView that logs scroll, fling, nested-scroll and over-scroll events and tracks whether a
 * scroll has happened since the last finger lift; each override passes on to WebView unchanged.
 */
package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    private static final String TAG = CustomWebView.class.getSimpleName();
    /**
     * Set by any scroll change and cleared on the next ACTION_UP, so it marks a gesture that moved
     * the content.
     */
    boolean mIsScrolling = false;

    public CustomWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the flag is reset here; the event is still handled by WebView as usual.
        if(event.getAction() == MotionEvent.ACTION_UP && mIsScrolling){
            Log.e(TAG, "OnTouchListener --> onTouch ACTION_UP");
            mIsScrolling = false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.e(TAG, "Scroll changed: l: " + l + " t: " + t + " oldl: " + oldl + " oldt: " + oldt + " current position: " + getScrollY());
        mIsScrolling = true;
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void flingScroll(int vx, int vy) {
        Log.e(TAG, "Fling : vx: " + vx + " vy: " + vy + "scroll position: " + getScrollY());
        super.flingScroll(vx, vy);
    }

    @Override
    public void onStopNestedScroll(View child) {
        Log.e(TAG, "Stop NestedScroll");
        super.onStopNestedScroll(child);
    }

    @Override
    public void setOverScrollMode(int mode) {
        Log.e(TAG, "scroll mode: " + mode);
        super.setOverScrollMode(mode);
    }
}

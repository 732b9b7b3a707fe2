package com.bramelin.reader.lib.pdf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Pager of the print pages. Pinch zooming inside a page can leave the pager with a pointer index
 * that is gone by the time it handles the event; ViewPager then throws IllegalArgumentException
 * ("pointerIndex out of range"), which is caught and the event dropped.
 */
public class PDFViewPager extends ViewPager {

    public static final String TAG = PDFViewPager.class.getSimpleName();

    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Error: " + e.getMessage());
            return false;
        }
    }
}

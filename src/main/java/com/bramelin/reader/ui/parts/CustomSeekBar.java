/*
 * Draws a horizontal seek bar from five drawables and maps touches along its width to an integer
 * value between minValue and maxValue. The drawables are two end caps, two fill segments that meet
 * at the slider's center, and the slider itself. Every position is recomputed from value at each
 * draw, so setValue only stores the number and invalidates. Each touch that changes the value
 * updates it and reports it to the single listener. While the bar is disabled, all pieces are
 * drawn through a shared color filter and touches are ignored.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;

public class CustomSeekBar extends ViewGroup {

    /**
     * Shared by all instances; it keeps each color and adds a fixed gray, which makes a disabled
     * bar look faded.
     */
    private static ColorFilter disableFilter = new LightingColorFilter(0xFFFFFF, 0x444444);

    private Drawable left = null;
    private Drawable leftCenter = null;
    private Drawable right = null;
    private Drawable rightCenter = null;
    private Drawable slider = null;

    private int minValue = 0;
    private int maxValue = 100;
    private int value = 0;

    private CustomSeekBarListener listener = null;

    public interface CustomSeekBarListener {
        public void valueChanged(int newValue);
    }

    /**
     * Read once from the application singleton when the view is created; its density divides the
     * drawables' intrinsic sizes in both drawing and touch handling.
     */
    private DisplayMetrics dm = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics();

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super( context, attrs );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            left = getResources().getDrawable( R.drawable.audio_bar_left, null );
            leftCenter = getResources().getDrawable( R.drawable.audio_bar_left_center, null );
            right = getResources().getDrawable( R.drawable.audio_bar_right, null );
            rightCenter = getResources().getDrawable( R.drawable.audio_bar_right_center, null );
            slider = getResources().getDrawable( R.drawable.audio_bar_slider, null );
        } else {
            left = getResources().getDrawable(R.drawable.audio_bar_left);
            leftCenter = getResources().getDrawable( R.drawable.audio_bar_left_center);
            right = getResources().getDrawable( R.drawable.audio_bar_right);
            rightCenter = getResources().getDrawable( R.drawable.audio_bar_right_center);
            slider = getResources().getDrawable(R.drawable.audio_bar_slider);
        }
    }

    protected float getCurrentPositionInPercent() {
        // The value is offset by minValue. Example: value 30000 with range 0..120000 gives
        // 0.25. A zero range gives Infinity or NaN, not an exception.
        return (value - minValue) / (float) (maxValue - minValue);
    }

    @Override
    protected void dispatchDraw( Canvas canvas ) {

        // A null filter clears any filter left over from an earlier disabled draw.
        ColorFilter filter = null;
        if ( !isEnabled() )
            filter = disableFilter;

        left.setColorFilter( filter );
        right.setColorFilter( filter );
        rightCenter.setColorFilter( filter );
        leftCenter.setColorFilter( filter );
        slider.setColorFilter( filter );

        float density = dm.density;
        int barHeight = (int) ( left.getIntrinsicHeight() / density);
        int barTopMargin = ( getHeight() - barHeight ) / 2;
        int sliderSize = (int) ( slider.getIntrinsicHeight() / density);
        int sliderTopMargin = ( getHeight() - sliderSize ) / 2;
        // The slider's left edge moves across the width minus its size, so it never runs past
        // either end. Example: width 200, slider 20 and fraction 0.25 put its left edge at 45 and
        // its center at 55, where leftCenter ends and rightCenter begins.
        int sliderMinPosition = sliderSize / 2;
        int sliderWorkingArea = getWidth() - sliderSize;
        int sliderLeftPosition = (int) ( sliderWorkingArea * getCurrentPositionInPercent() );

        slider.setBounds( new Rect( sliderLeftPosition, sliderTopMargin, sliderLeftPosition + sliderSize, sliderTopMargin + sliderSize ) );
        left.setBounds( new Rect( 0, barTopMargin , (int) (left.getIntrinsicWidth() / density), barTopMargin + barHeight ) );
        leftCenter.setBounds( new Rect( left.getBounds().right, barTopMargin, sliderLeftPosition + sliderMinPosition, barTopMargin + barHeight ) );
        int rightWidth = (int) ( right.getIntrinsicWidth() / density);
        int right_LeftPos = getWidth() - rightWidth;
            right.setBounds( new Rect( right_LeftPos, barTopMargin, getWidth(), barTopMargin + barHeight ) );
            rightCenter.setBounds( new Rect( sliderLeftPosition + sliderMinPosition, barTopMargin, right_LeftPos, barTopMargin + barHeight ) );

        // The slider is drawn last so it sits on top of the bar.
        rightCenter.draw( canvas );
        right.draw( canvas );
        left.draw( canvas );
        leftCenter.draw( canvas );
        slider.draw( canvas ) ;
    }

    @Override
    public boolean onTouchEvent( MotionEvent e ) {

        handleNewTouch( e );
        return true;
    }

    /**
     * Nothing is placed here: all visuals come from dispatchDraw, which a ViewGroup runs even when
     * it skips its own onDraw.
     */
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {

    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue( int minValue ) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue( int maxValue ) {
        // Stored as given, with no check against minValue or the current value.
        this.maxValue = maxValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * Stores any number without clamping and redraws only on change. It does not call the
     * listener, so updates made in code do not feed back into seeking.
     */
    public void setValue( int newValue ) {

        if ( value != newValue ) {
            value = newValue;
            invalidate();
        }
    }

    protected void handleNewTouch( MotionEvent e ) {

        if ( isEnabled() ) {

            // The touch x is clamped to the slider's half-width at each end and then mapped
            // linearly. Example: width 200, slider 20 and x 110 give (110 − 10) / 180 ≈ 0.556,
            // which is 66666 in a range of 0..120000.
            int sliderSize = (int) ( slider.getIntrinsicWidth() / dm.density );
            int pos = (int) e.getX();
            if ( pos < sliderSize / 2 )
                pos = sliderSize / 2;
            if ( pos > ( getWidth() - sliderSize / 2 ) )
                pos = getWidth() - sliderSize / 2;
            float percentagePos = ( pos - sliderSize / 2) / (float)( getWidth() - sliderSize );
            int newValue = minValue + (int)( ( maxValue - minValue ) * percentagePos );
            // The listener hears only changes caused by touch.
            if ( getValue() != newValue ) {
                setValue( newValue );
                if ( listener != null )
                    listener.valueChanged( newValue );
            }
        }
    }

    public CustomSeekBarListener getListener() {
        return listener;
    }

    public void setListener( CustomSeekBarListener listener ) {
        this.listener = listener;
    }
}

package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span that draws its drawable resource as a size x size pixel square, whatever the
 * drawable's own size.
 */
public class ResizeImageSpan extends ImageSpan {

    private final int size;

    public ResizeImageSpan(Context context, int resourceId, int size) {
        super(context, resourceId);
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = super.getDrawable();
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }
}

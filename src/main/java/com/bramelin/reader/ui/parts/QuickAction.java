package com.bramelin.reader.ui.parts;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickActionWidget: an icon and a title.
 */
public class QuickAction {

	public final Drawable drawable;
	public final CharSequence title;

	public QuickAction(Drawable drawable, CharSequence title) {
		this.drawable = drawable;
		this.title = title;
	}
}

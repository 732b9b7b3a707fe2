/*
 * Rectangle copied from a given RectF, tagged with whether it lies on the left page.
 */
package com.bramelin.reader.media.video;

import android.graphics.RectF;

public class VideoRect extends RectF {
	Boolean isLeftPage = true;
	public VideoRect(RectF r, boolean isLeftPage) {
		super();
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
		this.isLeftPage = isLeftPage;
	}
}

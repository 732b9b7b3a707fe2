package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup shown next to an anchor view. On show() the subclass fills in its quick actions, then
 * measures its content and picks the vertical position through setWidgetSpecs(); the popup opens
 * at that position, across the screen width.
 */
public abstract class QuickActionWidget extends PopupWindow {

	private Context context;
	private final int[] location = new int[2];
	private final Rect anchorRect = new Rect();
	private final ArrayList<QuickAction> quickActions = new ArrayList<QuickAction>();
	private int screenWidth;
	private int screenHeight;
	/**
	 * How far the popup overlaps its anchor. The popover layouts draw no arrow, so it is 0.
	 */
	private int arrowOffsetY = 0;
	private int popupY;
	private boolean widgetSpecsSet;

	public QuickActionWidget(Context context) {
		super(context);
		this.context = context;

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	public void setContentView(int layoutResId) {
		setContentView(LayoutInflater.from(context).inflate(layoutResId, null));
	}

	protected int getScreenWidth() {
		return screenWidth;
	}

	protected int getScreenHeight() {
		return screenHeight;
	}

	protected int getArrowOffsetY() {
		return arrowOffsetY;
	}

	/**
	 * Must be called from onMeasureAndLayout: popupY is the top of the popup on screen. isOnTop
	 * tells whether it opens above the anchor; with no arrow to flip, only popupY is used.
	 */
	protected void setWidgetSpecs(int popupY, boolean isOnTop) {
		this.popupY = popupY;
		widgetSpecsSet = true;
	}

	public void show(View anchor) {
		View contentView = getContentView();
		if (contentView == null) {
			throw new IllegalStateException("setContentView must be called before show");
		}
		// A cleared background lets the content draw its own and makes touches outside dismiss.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		anchor.getLocationOnScreen(location);
		anchorRect.set(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		quickActions.clear();
		populateQuickActions(quickActions);

		widgetSpecsSet = false;
		onMeasureAndLayout(anchorRect, contentView);
		if (!widgetSpecsSet) {
			throw new IllegalStateException("onMeasureAndLayout must call setWidgetSpecs");
		}

		showAtLocation(anchor, Gravity.NO_GRAVITY, 0, popupY);
	}

	protected abstract void populateQuickActions(List<QuickAction> quickActions);

	protected abstract void onMeasureAndLayout(Rect anchorRect, View contentView);
}

/*
 * A share popover built on QuickActionWidget. It inflates a fixed layout and wires the Facebook,
 * Twitter and LinkedIn rows to open comment screens, depending on configuration. When laid out, it
 * sits above or below the anchor, whichever side has more room.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.List;

public class PopoverMenu extends QuickActionWidget {

	protected LinearLayout content;
	protected DisplayMetrics metrics;
	
	ReaderLibApplicationBase readerLibApplicationBase;
	ContentWebViewBase readerActivityBase;
	
	public PopoverMenu(Context context) {		
		super(context);
		
		setContentView(R.layout.menu_popover);
		
		content = (LinearLayout) getContentView().findViewById(R.id.content);
		metrics = context.getResources().getDisplayMetrics();
		
		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
		// The constructor requires the context to be a ContentWebViewBase; any other context fails
		// this cast.
		readerActivityBase = (ContentWebViewBase) context;
		
		setFocusable(true);
		setTouchable(true);
		
		// Must follow setContentView, because initButtons looks up views inside the content view.
		initButtons();
	}
	
	/**
	 * Empty because menu items come from the layout or from addViewToContent, not from the
	 * QuickAction list.
	 */
	@Override
	protected void populateQuickActions(List<QuickAction> quickActions) {
		//nothing to do
	}

	/**
	 * add menu item and set onclick event
	 */
	public void addViewToContent(View customView, View.OnClickListener onClickListener ) {

		// Appends after the rows already in the layout.
		this.content.addView(customView);
		
		if( onClickListener != null )
			customView.setOnClickListener(onClickListener);
	}

	public void initButtons() {
		// A valid dynamic config takes precedence and hides each disabled row. Without one, the
		// static flag wires all three rows. If neither applies, no listeners are set, but the rows
		// stay visible.
		if (VarsBase.useDynamicConfigFile && readerLibApplicationBase.dynamicConfigFile != null
				&& readerLibApplicationBase.dynamicConfigFile.isValid()) {

			if (readerLibApplicationBase.dynamicConfigFile.getSocialMediaFacebookEnable()) {
				setupFacebook();
			} else {
				this.getContentView().findViewById(R.id.facebook_content).setVisibility(View.GONE);
				// Disabling any one service clears the background of the whole content container.
				this.getContentView().findViewById(R.id.content).setBackground(null);
			}

			if (readerLibApplicationBase.dynamicConfigFile.getSocialMediaTwitterEnable()) {
				setupTwitter();
			} else {
				this.getContentView().findViewById(R.id.twitter_content).setVisibility(View.GONE);
				this.getContentView().findViewById(R.id.content).setBackground(null);
			}

			if (readerLibApplicationBase.dynamicConfigFile.getSocialMediaLinkedinEnable()) {
				setupLinkedin();
			} else {
				this.getContentView().findViewById(R.id.linkedin_content).setVisibility(View.GONE);
				this.getContentView().findViewById(R.id.content).setBackground(null);
			}
		} else if (VarsBase.socialMedia_Enabled) {
			setupFacebook();
			setupTwitter();
			setupLinkedin();
		}
	}

	public void setupLinkedin() {
		this.getContentView().findViewById(R.id.share_menu_linkedin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Each click checks the network first. Without a connection, a dialog is shown
					// and nothing is tracked or started.
					if(PopoverMenu.this.readerLibApplicationBase.isNetworkAvailable()){
						PopoverMenu.this.readerActivityBase.trackEventOfType("LinkedIn comment");
						Intent intent = new Intent();
						intent.setClass(PopoverMenu.this.readerActivityBase, PopoverMenu.this.readerLibApplicationBase.getLinkedInCommentsClass());
						PopoverMenu.this.readerActivityBase.startActivity(intent);
					}else{
						PopoverMenu.this.readerLibApplicationBase.showInternetDialog(PopoverMenu.this.readerActivityBase);
					}
				}
		});	
	}

	public void setupTwitter() {
		this.getContentView().findViewById(R.id.share_menu_twitter).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					if(PopoverMenu.this.readerLibApplicationBase.isNetworkAvailable()){
						PopoverMenu.this.readerActivityBase.trackEventOfType("Twitter comment");
						Intent intent = new Intent();
						intent.setClass(PopoverMenu.this.readerActivityBase, PopoverMenu.this.readerLibApplicationBase.getTwitterCommentsClass());
						PopoverMenu.this.readerActivityBase.startActivity(intent);
					}else{
						PopoverMenu.this.readerLibApplicationBase.showInternetDialog(PopoverMenu.this.readerActivityBase);
					}
				}
		});	
	}

	public void setupFacebook() {
		this.getContentView().findViewById(R.id.share_menu_facebook).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					if(PopoverMenu.this.readerLibApplicationBase.isNetworkAvailable()){
						PopoverMenu.this.readerActivityBase.trackEventOfType("Facebook comment");
						Intent intent = new Intent();
						intent.setClass(PopoverMenu.this.readerActivityBase, PopoverMenu.this.readerLibApplicationBase.getFacebookCommentsClass());
						PopoverMenu.this.readerActivityBase.startActivity(intent);
					}else{
						PopoverMenu.this.readerLibApplicationBase.showInternetDialog(PopoverMenu.this.readerActivityBase);
					}
				}
		});
	}

	@Override
	protected void onMeasureAndLayout(Rect anchorRect, View contentView) {

		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Measured at exactly the screen width so the measured height can decide placement.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(), View.MeasureSpec.EXACTLY), FrameLayout.LayoutParams.WRAP_CONTENT);

		int rootHeight		= contentView.getMeasuredHeight();
		int offsetY			= getArrowOffsetY();
		int dyTop			= anchorRect.top;
		int dyBottom		= getScreenHeight() - anchorRect.bottom;
		// The popover goes on top only when there is strictly more room above; a tie places it
		// below. Example: anchor top 800, bottom 900, screen height 1280: 800 > 380, so it goes
		// above.
		boolean onTop		= dyTop > dyBottom;

		// Above, the popover's bottom edge lands at the anchor top, shifted down by the arrow
		// offset. Below, its top sits at the anchor bottom, shifted up by the same offset.
		int y			= onTop ? anchorRect.top - rootHeight + offsetY : anchorRect.bottom - offsetY;

		setWidgetSpecs(y, onTop);
	}

}

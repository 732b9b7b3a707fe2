package com.bramelin.reader.pageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.DynamicImage;

/**
 * Class, which models a single list item (representing a specific video article) in the article list in the page view
 * 
 */
public class PageViewArticleListCellVideoElement extends RelativeLayout {
	ReaderLibApplicationBase	app;

	public TextView			titleTextView;	// Text view needed to set item text
	public ImageView			iconImageView;	// Image view needed to set item icon

	/**
	 * Generic constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PageViewArticleListCellVideoElement(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		app = ReaderLibApplicationBase.getInstance();
	}

	/**
	 * Called when view inflation operation is finished
	 */
	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		iconImageView = (ImageView) findViewById(R.id.iconImageView);

		if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {

			if (app.dynamicConfigFile.getImages().containsKey("listViewVideoImage")) {

				DynamicImage articleIconImage = (DynamicImage) app.dynamicConfigFile.getImages().get("listViewVideoImage");

				if (iconImageView != null) {

					articleIconImage.loadImage(iconImageView);
				}

			} else {
				if (iconImageView != null) {
					iconImageView.setImageResource(R.drawable.video);
				}

			}

			// The value must be a String, and Color.parseColor throws on an unrecognised colour
			// format.
			if (app.dynamicConfigFile.getColorsList().containsKey("listViewVideoTextColor") && titleTextView != null) {

				titleTextView.setTextColor(Color.parseColor((String) app.dynamicConfigFile.getColorsList().get("listViewVideoTextColor")));
			}

			if (app.dynamicConfigFile.getColorsList().containsKey("listViewVideoBackground")) {

				setBackgroundColor(Color.parseColor((String) app.dynamicConfigFile.getColorsList().get("listViewVideoBackground")));
			}
		}
	}

	/**
	 * Method for on click event
	 * @param mmContentItem Content returned to a click listener when clicked
	 */
	public void setOnClick(final Content mmContentItem) {
		
		this.setOnClickListener(null);
		// Unlike the gallery and share cells, this listener is set for any Content, not only
		// articles.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// get ReaderActivityBase and its ReaderApplication
				ReaderActivityBase pageV = (ReaderActivityBase) getContext();
				// The context must be a ReaderActivityBase. These casts sit outside the try, so a
				// wrong type is not caught.
				ReaderLibApplicationBase readerLibApplication = (ReaderLibApplicationBase) pageV.getApplication();
				try {

					// Looks up the video by URL in the current issue. A null issue or lookup
					// failure is caught below, and the click then does nothing visible.
					ContentVideo videoToPlay = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentExternalVideo(mmContentItem.getUrl());
					// currentSelectedArticle is set to the video before the article screen is
					// started.
					readerLibApplication.currentSelectedArticle = videoToPlay;
					
					Intent intent = new Intent();
					intent.putExtra("displayVideoArticle", true);
					intent.setClass(pageV, readerLibApplication.getArticleWebViewClass());
					// As a video box does: the article screen opens the video, and Back the print page.
					if (readerLibApplication.clickHolder != null) {
						readerLibApplication.clickHolder.setOpenOperation(3);
						readerLibApplication.clickHolder.setOpenOperationToBack(5);
					}
					((Activity)getContext()).startActivity(intent);

				} catch (Exception e) {
					// Errors are only printed; the user gets no feedback.
					e.printStackTrace();
				}

				
			}
		});
	}
}

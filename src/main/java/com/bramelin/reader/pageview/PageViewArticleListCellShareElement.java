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
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.DynamicImage;

/**
 * Class, which models one single element in the article list in the page view -
 * the element, that will indicate that the list item is share item
 * 
 */
public class PageViewArticleListCellShareElement extends RelativeLayout {
	ReaderLibApplicationBase	app;

	public TextView			titleTextView;	// Text view needed to set item
													// title
	public ImageView			iconImageView;	// Image view needed to set item
													// icon

	/**
	 * Generic constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PageViewArticleListCellShareElement(Context context, AttributeSet attrs) {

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

		// Without a valid dynamic config, nothing here runs, and the default share icon is not set
		// either.
		if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
			if (app.dynamicConfigFile.getImages().containsKey("listViewShareImage")) {
				DynamicImage shareIconImage = (DynamicImage) app.dynamicConfigFile.getImages().get(
						"listViewShareImage");

				if (iconImageView != null) {
					shareIconImage.loadImage(iconImageView);
				}
			} else if (iconImageView != null) {
				iconImageView.setImageResource(R.drawable.share);
			}

			if (app.dynamicConfigFile.getColorsList().containsKey("listViewShareTextColor") && titleTextView != null) {

				// The value must be a String, and Color.parseColor throws on an unrecognised
				// colour format.
				titleTextView.setTextColor(Color.parseColor((String) app.dynamicConfigFile.getColorsList().get(
						"listViewShareTextColor")));
			}

			if (app.dynamicConfigFile.getColorsList().containsKey("listViewShareBackground")) {

				setBackgroundColor(Color.parseColor((String) app.dynamicConfigFile.getColorsList()
						.get("listViewShareBackground")));

			}

		}
	}

	/**
	 * This method sets onClick event for this ShareElement. This event will show share screen
	 * for specified article.
	 * 
	 * @param article
	 *            Content object which represents article for which the share
	 *            screen should be shown.
	 */
	public void setOnClick(final Content article) {

		// Clears a listener from an earlier call, so a non-article item can't share another
		// article.
		this.setOnClickListener(null);

		if (article instanceof ContentArticle) {
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showShareScreenForArticle((ContentArticle) article);
				}
			});
		}
	}

	/**
	 * This method creates and shows the share activity with a specified article
	 * and finishes the current activity.
	 * 
	 * @param contentArticle
	 *            ContentArticle object for which we want to show the share screen.
	 */
	protected void showShareScreenForArticle(final ContentArticle contentArticle) {

		ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
		Intent intent = new Intent();
		Context context = getContext();
		intent.setClass(context, app.getShareClass());
		intent.putExtra("ARTICLE_URL", contentArticle.getUrl());
		// Marks the article as already loaded for the share screen.
		intent.putExtra("ARTICLE_LOADED", true);
		// The context must be an Activity or the cast below throws. The current screen is finished
		// right after the share screen is started.
		context.startActivity(intent);
		((Activity) context).finish();
	}
}

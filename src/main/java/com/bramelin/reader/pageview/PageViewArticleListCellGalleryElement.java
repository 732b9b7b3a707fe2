package com.bramelin.reader.pageview;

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
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;

/**
 * Class, which models one single element in the article list in the page view -
 * the element, that will indicate the gallery
 * 
 */
public class PageViewArticleListCellGalleryElement extends RelativeLayout {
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
	public PageViewArticleListCellGalleryElement(Context context, AttributeSet attrs) {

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

		// Without a valid dynamic config, nothing here runs: the icon and colours stay as the
		// layout set them, and the slideshow fallback is not applied either.
		if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
			// Config keys must match exactly as spelled here, including "Galery" and "Bacground".
			if (app.dynamicConfigFile.getImages().containsKey("listViewGaleryImage")) {
				DynamicImage galleryIconImage = (DynamicImage) app.dynamicConfigFile.getImages().get(
						"listViewGaleryImage");

				// The view lookups may return null if the layout lacks that id, so each use is
				// guarded.
				if (iconImageView != null) {
					galleryIconImage.loadImage(iconImageView);
				}
			} else if (iconImageView != null) {
				iconImageView.setImageResource(R.drawable.slideshow);
			}

			if (app.dynamicConfigFile.getColorsList().containsKey("listViewGaleryTextColor") && titleTextView != null) {

				// The value must be a String or the cast throws; Color.parseColor throws
				// IllegalArgumentException for unknown formats, e.g. "#FF0000" parses.
				titleTextView.setTextColor(Color.parseColor((String) app.dynamicConfigFile.getColorsList().get(
						"listViewGaleryTextColor")));
			}

			if (app.dynamicConfigFile.getColorsList().containsKey("listViewGaleryBacground")) {

				setBackgroundColor(Color.parseColor((String) app.dynamicConfigFile.getColorsList().get(
						"listViewGaleryBacground")));

			}

		}
	}

	/**
	 * This method sets onClick event for this GalleryElement. This event will
	 * show gallery screen for specified article.
	 * 
	 * @param article
	 *            Content object which represents article where the gallery
	 *            should be showed.
	 */
	public void setOnClick(final Content article) {

		// Clears a listener from an earlier call, so a non-article item can't open another
		// article's gallery.
		this.setOnClickListener(null);

		if (article instanceof ContentArticle) {
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showGalleryForArticle((ContentArticle) article);
				}
			});
		}
	}

	/**
	 * This method creates and shows the gallery activity with a specified article.
	 * 
	 * @param contentArticle
	 *            ContentArticle object for which we want to show the gallery.
	 */
	protected void showGalleryForArticle(final ContentArticle contentArticle) {
		Gallery gallery = contentArticle.getGallery();
		// A null or empty gallery makes the click do nothing.
		if (gallery != null && !gallery.isEmpty()) {

			ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
			Intent intent = new Intent();
			Context context = getContext();
			intent.setClass(context, app.getGalleryClass());
			// The gallery opens on its first item.
			intent.putExtra("DEFAULT_ITEM_URL", ((GalleryElement) gallery.getItems().get(0)).getContentItem().getUrl());
			intent.putExtra("ARTICLE_URL", contentArticle.getUrl());
			context.startActivity(intent);
		}
	}

}

package com.bramelin.reader.pageview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.ContentArticle;

/**
 * Class, which models a single list item (representing a single comment) in the
 * article list in the page view
 * 
 */
public class PageViewArticleListCellCommentElement extends LinearLayout {

	public TextView commentTextView; // Text view needed to set item text
	public ImageView iconImageView; // Image view needed to set item icon

	/**
	 * Generic constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PageViewArticleListCellCommentElement(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	/**
	 * Called when view inflation operation is finished
	 */
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		// Fields stay null until inflation finishes, so decorateWithSocialMediaComment must not
		// run before this.
		commentTextView = (TextView) findViewById(R.id.commentTextView);
		iconImageView = (ImageView) findViewById(R.id.iconImageView);
	}

	/**
	 * Builds list item based on given social media comment
	 * 
	 * @param socialMediaComment
	 *            SocialMediaComment from which these fields should store
	 *            corresponding data
	 */
	public void decorateWithSocialMediaComment(final ContentArticle.SocialMediaComment socialMediaComment) {

		// Shown as "name: text", e.g. UserName "user1" and CommentText "hello" give "user1:
		// hello"; a null field prints as "null".
		commentTextView.setText(socialMediaComment.UserName + ": " + socialMediaComment.CommentText);
		
		// set social media icon
		// get icon resources from this view
		Resources resources = getResources();
		if (resources != null) {
			updateSocialIcon(socialMediaComment, resources);
		}		
	}

	/**
	 * Matching ignores case. Any other SocialMediaName leaves the current drawable in place, and a
	 * null name throws NullPointerException.
	 */
	protected void updateSocialIcon(final ContentArticle.SocialMediaComment socialMediaComment, Resources resources) {
		if (socialMediaComment.SocialMediaName.equalsIgnoreCase("twitter")) {
			// The getDrawable overload with a Theme argument exists only from API 21; passing null
			// applies no theme.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				iconImageView.setImageDrawable(resources.getDrawable(R.drawable.twitter_logo_small, null));
			} else {
				iconImageView.setImageDrawable(resources.getDrawable(R.drawable.twitter_logo_small));
			}
		} else if (socialMediaComment.SocialMediaName.equalsIgnoreCase("facebook")) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				iconImageView.setImageDrawable(resources.getDrawable(R.drawable.facebook_logo_small, null));
			} else {
				iconImageView.setImageDrawable(resources.getDrawable(R.drawable.facebook_logo_small));
			}
		} else if (socialMediaComment.SocialMediaName.equalsIgnoreCase("linkedin")) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				iconImageView.setImageDrawable(resources.getDrawable(R.drawable.linkedin_logo_small, null));
			} else {
				iconImageView.setImageDrawable(resources.getDrawable(R.drawable.linkedin_logo_small));
			}
		}
	}

}

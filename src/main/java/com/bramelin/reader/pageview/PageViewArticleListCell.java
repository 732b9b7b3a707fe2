/*
 * Builds one row of an article list: a title, an icon and a stack of child elements for the
 * article's audio and video items, gallery, share action and social-media comments, each shown
 * only when the dynamic config enables it. decorateWithArticle fills the row and can be called
 * again, because it first removes the elements it added the time before. Clicks on the row or on a
 * comment element go through onClick, which opens the article web view via a TransitionHelper
 * started from whichever host is set: pageViewBase, or else pdfViewBase. When content finishes
 * downloading, onContentLoaded redraws the row on the host's UI thread if the row still shows that
 * article.
 */
package com.bramelin.reader.pageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;

import java.util.ArrayList;
import java.util.Iterator;

public class PageViewArticleListCell extends RelativeLayout implements IDownloadedContentLoader {
	ReaderLibApplicationBase app;
	/**
	 * The owner must set pageViewBase or pdfViewBase before any click or touch. Every
	 * host-dependent step uses pageViewBase when it is set and otherwise falls back to
	 * pdfViewBase.
	 */
	public PageViewBase pageViewBase;
	public PDFHelper pdfViewBase;
	
	
	public PageViewArticleListCell(Context context, AttributeSet attrs) { super(context, attrs);}
	
	
	private TextView articleTitleTextView;

	private LinearLayout elementsLayout;	
	
	/**
	 * These are the views this cell added to elementsLayout. They are kept so that the next
	 * decorateWithArticle removes exactly these and no other children.
	 */
	ArrayList<View> elementViews = new ArrayList<View>();
	
	public ImageView iconImageView;

	public View overlay;	
	
	@Override protected void onFinishInflate() {
		super.onFinishInflate();	
		
		
		
		app = ReaderLibApplicationBase.getInstance();			
		
		this.articleTitleTextView = (TextView) findViewById(R.id.articleTitle);
        this.elementsLayout = (LinearLayout) findViewById(R.id.articleCellElementsLinearLayout);
        
        iconImageView = (ImageView) findViewById(R.string.pageViewArticleListCell_iconImageViewId);
        overlay = (View) findViewById(R.id.backgroundImage);
        
        
        // Colours come from the config's colour map as strings passed to Color.parseColor, and a
        // string it cannot parse throws out of onFinishInflate. The background colour is applied
        // to both the overlay and the cell itself.
        if (this.app.dynamicConfigFile != null && this.app.dynamicConfigFile.isValid()){
			if (this.app.dynamicConfigFile.getColorsList().containsKey("listViewArticleTextColor") && articleTitleTextView != null){
		    	articleTitleTextView.setTextColor(Color.parseColor((String)this.app.dynamicConfigFile.getColorsList().get("listViewArticleTextColor")));
		    }
		    if (this.app.dynamicConfigFile.getColorsList().containsKey("listViewArticleBackground")){
		    	overlay.setBackgroundColor(Color.parseColor((String)this.app.dynamicConfigFile.getColorsList().get("listViewArticleBackground")));
		    	this.setBackgroundColor(Color.parseColor((String)this.app.dynamicConfigFile.getColorsList().get("listViewArticleBackground")));
		    }  
        }          
        
        // A tap on the row itself opens the article without an anchor, while comment elements pass
        // ChildCellType.Comment instead.
        this.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { PageViewArticleListCell.this.onClick(ChildCellType.Article); } });            
	}
	
	
	/**
	 * Builds an intent for the app's article web-view class and hands it, with the current
	 * article, to a TransitionHelper. The helper is started from pageViewBase when that is set,
	 * and otherwise from pdfViewBase's context, which must be a ReaderActivityBase. article must
	 * already be set by decorateWithArticle, because the listener reads its feed.
	 */
	public void onClick(ChildCellType childCell) {	
		Intent intent = null;
		TransitionHelper th;
		if (pageViewBase!=null)
		{
			intent = new Intent();
			intent.setClass(pageViewBase, ReaderLibApplicationBase.getInstance().getArticleWebViewClass());
			th = new TransitionHelper(this.pageViewBase, new TransitionTarget(this.article, intent), Boolean.valueOf(true));
		} 
		else 
		{
			intent = new Intent();
			intent.setClass(pdfViewBase.getContext(), ReaderLibApplicationBase.getInstance().getArticleWebViewClass());
			th = new TransitionHelper((ReaderActivityBase)pdfViewBase.getContext(), new TransitionTarget(this.article, intent), Boolean.valueOf(true));
		}
		
		// Comment clicks add an AnchorName extra of #comments, while article clicks send no
		// anchor.
		if (childCell == ChildCellType.Comment) intent.putExtra("AnchorName", "#comments");
		th.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {								
			// Runs just before the target opens and publishes the article and its root feed as the
			// application's current selection.
			@Override public void onWillOpenTarget() {
				if (ReaderLibApplicationBase.getInstance().clickHolder != null)
					ReaderLibApplicationBase.getInstance().clickHolder.setOpenOperation(3);
				ReaderLibApplicationBase.getInstance().currentSelectedArticle = article;
				ReaderLibApplicationBase.getInstance().currentSelectedFeed = article.getDcsm().getRootFeed();				
			}
			
			@Override public void onWillCancel() {
								
			}
		});
		th.go();
	}
	
	
	// Hides the article list while a list element is pressed and shows it again on release
	private void addOnTouchListenerToListElement(View listElement){
  	    listElement.setOnTouchListener(null);
  	    listElement.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
      				// Returning false leaves the event unconsumed, so the element's own click
      				// listener still fires after ACTION_UP.
      				switch(event.getAction()){
      					case MotionEvent.ACTION_DOWN:
      						if(pageViewBase != null)
      							pageViewBase.showArticleList(false);
      						else
      							pdfViewBase.showArticleList(false);
      					    break;
      					case MotionEvent.ACTION_UP:   
      						if(pageViewBase != null)
      							pageViewBase.showArticleList(true);
      						else
      							pdfViewBase.showArticleList(true);
      						break;
      				}
      				return false;
              }
      	  });
    }
	
	public ContentArticle article;
	static final String TAG = PageViewArticleListCell.class.getSimpleName();
	
	/**
	 * Binds the cell to anArticle and rebuilds its child elements in a fixed order: audio, video,
	 * gallery, share, up to the configured number of comments, then a summary of the rest. Each
	 * element is inflated into elementsLayout and recorded in elementViews.
	 */
	public void decorateWithArticle(ContentArticle anArticle) {
		this.article = anArticle;
		
		
		// The icon is a padlock for a locked article; otherwise the config's listViewArticleImage
		// if present; otherwise the bundled article icon.
		if (iconImageView != null){
			if (article.isLocked()){
				iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.padlock));				  
			}else if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getImages().containsKey("listViewArticleImage")){
		    	DynamicImage image = (DynamicImage) app.dynamicConfigFile.getImages().get("listViewArticleImage");		    	
		    	if (iconImageView != null) image.loadImage(iconImageView);
	        }else{	
				if (iconImageView != null) iconImageView.setImageResource(R.drawable.printpagearticlelistarticleicon);
			}						
	    }

		// The title goes through Util.safeString and replaces {{article}} in the localized label,
		// and the same value is reused later for the share label.
		final String articleTitle = Util.safeString(this.article.getTitle());	
		String titleLabel = this.getContext().getString(R.string.articleListTitleCellLabel);
		titleLabel = titleLabel.replace("{{article}}", articleTitle);
		
		this.articleTitleTextView.setText(titleLabel);
		
		// Removes the previous call's elements first, so that repeated decoration, such as the one
		// onContentLoaded triggers, does not stack duplicates.
		for(View element: elementViews){			
			elementsLayout.removeView(element);
		}
		elementViews.clear();
		
		ArrayList<Content> audioItems = new ArrayList<Content>();
		ArrayList<Content> videoItems = new ArrayList<Content>();
		// Only externalAudio and externalVideo items are kept, each in its original order, and
		// other multimedia types get no element.
		if(anArticle.hasMultimediaItems()){
			for(Content mmItem: anArticle.getMultimediaItems()){
				if(mmItem.getContentType() == ContentType.externalAudio){
					audioItems.add(mmItem);
				}
				if(mmItem.getContentType() == ContentType.externalVideo){
					videoItems.add(mmItem);
				}
			}				
		}
		final ArrayList<ContentArticle.SocialMediaComment> comments = this.article.getSocialMediaComments();
		Gallery gallery = this.article.getGallery();
		
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// An exception while adding media elements is only logged. Elements added before it
		// remain, and the gallery, share and comment elements still follow.
		try{	
			if (this.app.dynamicConfigFile != null && this.app.dynamicConfigFile.isValid() && this.app.dynamicConfigFile.getEnableMultimediaOnListView()){
				for(Content mmAudioContentItem: audioItems){
					final PageViewArticleListCellAudioElement audioElement = (PageViewArticleListCellAudioElement)inflater.inflate(R.layout.printpagearticlelistcellaudioelement, elementsLayout, false);
					audioElement.titleTextView.setText(mmAudioContentItem.getTitle());
					audioElement.setOnClick(mmAudioContentItem);
					addOnTouchListenerToListElement(audioElement);
					elementViews.add(audioElement);
					elementsLayout.addView(audioElement);
				}
				for(Content mmVideoContentItem: videoItems){
					final PageViewArticleListCellVideoElement videoElement = (PageViewArticleListCellVideoElement)inflater.inflate(R.layout.printpagearticlelistcellvideoelement, elementsLayout, false);
					videoElement.titleTextView.setText(mmVideoContentItem.getTitle());
					videoElement.setOnClick(mmVideoContentItem);
					addOnTouchListenerToListElement(videoElement);
					elementViews.add(videoElement);
					elementsLayout.addView(videoElement);
				}
			}
		} catch (Exception e) { 
			Log.e(TAG, "Error: " + e.getMessage());
		}
		// The gallery element appears only for a non-null, non-empty gallery, with gallery-on-list
		// enabled in a valid config.
		if (gallery != null && !gallery.isEmpty() && this.app.dynamicConfigFile != null && this.app.dynamicConfigFile.isValid() && this.app.dynamicConfigFile.getEnableGalleryOnListView())

		{
			final PageViewArticleListCellGalleryElement galleryElement = (PageViewArticleListCellGalleryElement)inflater.inflate(R.layout.printpagearticlelistcellgalleryelement, elementsLayout, false);
			galleryElement.titleTextView.setText(R.string.articleListGalleryCellLabel);
			
			galleryElement.setOnClick(this.article);
			addOnTouchListenerToListElement(galleryElement);
			this.elementViews.add(galleryElement);
			this.elementsLayout.addView(galleryElement);
		}
		
		if (this.app.dynamicConfigFile != null && this.app.dynamicConfigFile.isValid() && this.app.dynamicConfigFile.getEnableShareOnListView())
		{
			boolean isShareAvailable = isShareAvailable();
			if (isShareAvailable)
			{
				final PageViewArticleListCellShareElement shareElement = (PageViewArticleListCellShareElement)inflater.inflate(R.layout.printpagearticlelistcellshareelement, elementsLayout, false);
				ArrayList<ContentArticle.SocialMediaComment> socialMediaComments = this.article.getSocialMediaComments();
				String shareLabel;
				// The label depends on the comment count: null or 0 uses the "first" label, 1 uses
				// the single label, and more uses the plural label with {{number}} filled in, so 4
				// comments gives 4. {{article}} is then filled in whichever label was chosen.
				if (socialMediaComments == null || socialMediaComments.size() == 0) {
					shareLabel = this.getContext().getString(R.string.articleListShareFirstCellLabel);
				} else if (socialMediaComments.size() == 1)
					shareLabel = this.getContext().getString(R.string.articleListShareOneCellLabel);
				else {
					shareLabel = this.getContext().getString(R.string.articleListShareCellLabel);
					shareLabel = shareLabel.replace("{{number}}", String.valueOf(socialMediaComments.size()));
				}
				
				shareLabel = shareLabel.replace("{{article}}", articleTitle);
			    shareElement.titleTextView.setText(shareLabel);
			    shareElement.setOnClick(this.article);
			    addOnTouchListenerToListElement(shareElement);
			    this.elementViews.add(shareElement);
			    this.elementsLayout.addView(shareElement);		    
			}
		}
		
		
		// No comment elements are added at all unless there are comments, a valid config and a
		// positive comments-count setting.
		if (comments == null || this.app.dynamicConfigFile == null || !this.app.dynamicConfigFile.isValid() || this.app.dynamicConfigFile.getCommentsCountOnListView() <= 0)
            return;
		
		Integer countOfAddedComments = 0;
		// Adds comments in list order and stops once the count reaches the configured limit; for
		// example, a limit of 3 with 5 comments adds 3.
		for(final ContentArticle.SocialMediaComment comment: comments) {
			final PageViewArticleListCellCommentElement commentElement = (PageViewArticleListCellCommentElement)inflater.inflate(R.layout.printpagearticlelistcellcommentelement, elementsLayout, false);
			commentElement.decorateWithSocialMediaComment(comment);
			
			
			commentElement.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { PageViewArticleListCell.this.onClick(ChildCellType.Comment); } });
			
			addOnTouchListenerToListElement(commentElement);
			elementViews.add(commentElement);
			elementsLayout.addView(commentElement);
			
			countOfAddedComments++;
			
			if (countOfAddedComments >= this.app.dynamicConfigFile.getCommentsCountOnListView())
				break;
		}

		// Continuing the example, 3 added out of 5 goes on to build the summary, while 2 comments
		// with a limit of 3 are both shown and the method returns here.
		if (countOfAddedComments >= comments.size()) return;
		
		// Summary element pointing to the comments that were not listed
		final PageViewArticleListCellCommentElement commentElement = (PageViewArticleListCellCommentElement)inflater.inflate(R.layout.printpagearticlelistcellcommentelement, this, false);
		
		// The remainder is comments.size() minus the number added, so 5 − 3 gives "... and 2 more
		// comments".
		commentElement.commentTextView.setText("... and " + (comments.size() - countOfAddedComments) + " more comments\nAdd your comment");
		
		// Unlike the individual comments, the summary gets no touch listener, so pressing it does
		// not hide the article list.
		commentElement.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { PageViewArticleListCell.this.onClick(ChildCellType.Comment); } });
		
		elementViews.add(commentElement);
		elementsLayout.addView(commentElement);		
	}
	
	
	/**
	 * When the dynamic config is in use and valid, sharing is available if any of the Facebook,
	 * Twitter or LinkedIn switches is on; otherwise the static socialMedia_Enabled flag decides.
	 */
	private boolean isShareAvailable()
	{
		boolean retVal = false;
		ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
		if(VarsBase.useDynamicConfigFile && app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
		{
			retVal = app.dynamicConfigFile.getSocialMediaFacebookEnable() || app.dynamicConfigFile.getSocialMediaTwitterEnable() || app.dynamicConfigFile.getSocialMediaLinkedinEnable();			
		}else{
			retVal = VarsBase.socialMedia_Enabled;
		}
		return retVal;
	}
	
	
	
	

	/**
	 * May be called off the UI thread. It ignores content for other articles by reference
	 * comparison and redraws on the host's UI thread.
	 */
	@Override
	public void onContentLoaded(final IContent content) {
		if (this.article == content) {
			if (this.pageViewBase != null)
			{
				pageViewBase.runOnUiThread(new Runnable(){
					 @Override
		                public void run(){
						// Checked again on the UI thread, because the cell may have been rebound
						// to another article between posting and running.
						if (PageViewArticleListCell.this.article == content)
							PageViewArticleListCell.this.decorateWithArticle(PageViewArticleListCell.this.article);					    
					    }
				});
			}
			else 
			{				
				((ReaderActivityBase)pdfViewBase.getContext()).runOnUiThread(new Runnable(){
					 @Override
		                public void run(){
					   if (PageViewArticleListCell.this.article == content)
							PageViewArticleListCell.this.decorateWithArticle(PageViewArticleListCell.this.article);				    
					    }
				});
			}
		}
	}


	/**
	 * Download failures only log the message, and the row keeps its current state.
	 */
	@Override
	public void onDownloadError(IContent content, Exception ex) {
		if (ex != null) {
			Log.d(TAG, "Error: " + ex.getMessage());			
		}		
	}
}

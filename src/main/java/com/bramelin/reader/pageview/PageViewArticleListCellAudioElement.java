/*
 * One clickable row in an article's list that plays an external audio item, with its icon and
 * colours taken from the dynamic config. The list cell inflates it, sets its title and then calls
 * setOnClick with the audio item.
 */
package com.bramelin.reader.pageview;

import android.content.Context;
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
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.DynamicImage;

public class PageViewArticleListCellAudioElement extends RelativeLayout {
	
	public TextView titleTextView;
	public ImageView iconImageView;
	
	/**
	 * Captured when the element is constructed, and every config lookup below reads from it.
	 */
	ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
	
	public PageViewArticleListCellAudioElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override 
	protected void onFinishInflate(){
		super.onFinishInflate();
		this.titleTextView = (TextView) findViewById(R.id.titleTextView);
		this.iconImageView = (ImageView) findViewById(R.id.iconImageView);
		
		
		// Without a valid config nothing is styled here and the icon keeps whatever the layout
		// gives it. With one, the config's listViewAudioImage is used if present, or else the
		// bundled audio drawable.
		if (this.app.dynamicConfigFile != null && this.app.dynamicConfigFile.isValid()){
			if (this.app.dynamicConfigFile != null && this.app.dynamicConfigFile.isValid() && this.app.dynamicConfigFile.getImages().containsKey("listViewAudioImage")){
		    	DynamicImage image = (DynamicImage) this.app.dynamicConfigFile.getImages().get("listViewAudioImage");		    	
		    	if (this.iconImageView != null) image.loadImage(this.iconImageView);
	        }else{	
				if (this.iconImageView != null) this.iconImageView.setImageResource(R.drawable.audio);
			}
			if (this.app.dynamicConfigFile.getColorsList().containsKey("listViewAudioTextColor") && this.titleTextView != null){
		    	titleTextView.setTextColor(Color.parseColor((String)this.app.dynamicConfigFile.getColorsList().get("listViewAudioTextColor")));
		    }
		    if (this.app.dynamicConfigFile.getColorsList().containsKey("listViewAudioBackground")){
		    	this.setBackgroundColor(Color.parseColor((String)this.app.dynamicConfigFile.getColorsList().get("listViewAudioBackground")));
		    }
		}
	}
	
	/**
	 * Replaces any earlier listener, so calling this again rebinds the row to the new item.
	 */
	public void setOnClick(final Content mmItem){
		this.setOnClickListener(null);

		
		this.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View v) {
				
    			// The context must be a ReaderActivityBase. The audio is resolved by URL from the
    			// current issue's content, and its title falls back to the item's title when its
    			// own is empty. Any exception, such as there being no current issue, is printed
    			// and nothing plays.
    			ReaderActivityBase pageV=(ReaderActivityBase)getContext();
    			ReaderLibApplicationBase readerLibApplication = (ReaderLibApplicationBase) pageV.getApplication();
    			
    			try {
    				ContentAudio contentAudio = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentExternalAudio(mmItem.getUrl());
    				if (contentAudio.getTitle() == null || contentAudio.getTitle().length() == 0) contentAudio.setTitle(mmItem.getTitle());
    				pageV.PlayContentAudio(contentAudio);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}    			
            }
		});
	}
}

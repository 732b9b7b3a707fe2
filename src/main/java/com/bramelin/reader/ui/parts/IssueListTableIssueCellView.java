/*
 * Binds one issue cell in the issue list grid and mirrors download progress for that issue. After
 * inflation, onFinishInflate looks up the child views once and keeps them in fields that the
 * getters and the status callback use. The setters fill the title and teaser text on demand.
 * onStatusUpdate compares each cache status with the stored issueFeed and shows or clears this
 * cell's download overlay.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.IssueListBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.repository.CacheIssueManager;

/**
 * Encapsulates all views and actions needed for a table view issue representation
 * with grid view.
 */
public class IssueListTableIssueCellView extends RelativeLayout implements IssueListBase.CacheIssueStatusListener {
	
	//objects
	protected Button mBuyBtn;
	protected Button mTextViewBtn;
	protected Button mPageViewBtn;
	protected ImageViewTile mCoverImageViewTile;
	protected ImageView freeOverlay;
	public View downloadStatusView;
	public TextView downloadStatusTxt;
	public ProgressBar downloadProgressBar;
	protected ProgressBar progressBar;
	
	public Button getBuyBtn(){ return mBuyBtn;}
	public Button getTextViewBtn(){ return mTextViewBtn; }
	public Button getPageViewBtn(){ return mPageViewBtn; }
	public ImageViewTile getCoverImageViewTile(){ return mCoverImageViewTile; }
	public ImageView getFreeOverlay() { return freeOverlay; }
	
	/**
	 * Must be set before any status update arrives, because onStatusUpdate reads its URL to decide
	 * whether the status belongs to this cell.
	 */
	public ContentFeed issueFeed; // When setting the values in the cell, store the cell item in this variable for further 
	                              // reference in download status handling.
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public IssueListTableIssueCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressBar getProgressBar(){
		return progressBar;
	}
	
	/**
	 * Until inflation finishes, these fields and the getters return null. The lookups use ids
	 * taken from string resources, so a view missing from the layout leaves its field null.
	 */
	protected void onFinishInflate(){
		downloadProgressBar = (ProgressBar) findViewById(R.string.issueListTable_Cell_DownloadStatusBarId);
		downloadStatusTxt = (TextView) findViewById(R.string.issueListTable_Cell_DownloadStatusTxtId);
		downloadStatusView = findViewById(R.string.issueListTable_Cell_DownloadStatusViewId);
		
		mCoverImageViewTile = (ImageViewTile) findViewById(R.string.issueListTable_Cell_CoverImageId);
		mPageViewBtn = (Button) findViewById(R.string.issueListTable_Cell_PageViewBtnId);
		mTextViewBtn = (Button) findViewById(R.string.issueListTable_Cell_TextViewBtnId);
		mBuyBtn = (Button) findViewById(R.string.issueListTable_Cell_BuyBtnId);
		freeOverlay = (ImageView) findViewById(R.string.issueListTableCellCoverFreeOverlay);
		progressBar = (ProgressBar) findViewById(R.string.issueListTable_Cell_progressbar);
		super.onFinishInflate();
	}
	
	public void onStatusUpdate(final CacheIssueManager.CacheIssueManagerStatus status){
		
		ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
		// The overlay is shown only while caching is under way, an issue is selected app-wide, and
		// the status URL matches this cell's feed. Any other case falls through to the hide
		// branch.
		if (status.isCaching && app.currentSelectedIssue!=null && status.issueUrl.equals(issueFeed.getUrl()) ){
				// UI changes are posted to the view, so they run on the UI thread whichever thread
				// delivers the status.
				downloadStatusView.post(new Runnable() {
				  public void run() {
					  downloadStatusView.setVisibility(View.VISIBLE);
					  // percent is a fraction. The bar is hidden when the value is unknown
					  // (negative) or exactly complete (1), but the status text still shows.
					  if (status.percent<0 || status.percent == 1)
						  downloadProgressBar.setVisibility(View.INVISIBLE);
					  else
						  downloadProgressBar.setVisibility(View.VISIBLE);
					  // Converts the fraction to the bar's 0–100 scale. For example, 0.42 becomes
					  // 42, and a negative value gives a negative progress that sits behind the
					  // hidden bar.
					  downloadProgressBar.setProgress((int)(status.percent*100));
					  downloadStatusTxt.setText(status.statusStr);
				  }
				});
		} else if (downloadStatusView.getVisibility() == VISIBLE){
			downloadStatusView.post(new Runnable() {
				  public void run() {
					  downloadStatusView.setVisibility(View.INVISIBLE);
					  downloadProgressBar.setProgress(0);
					  downloadStatusTxt.setText("");
				  }
				});
		}
	}
	/**
	 * Call this method on the baseView that contains this grid cell to set the issueTitle
	 * @param issueTitle
	 */
	public void setIssueTitle(String issueTitle){
		// The title view is looked up on each call rather than cached. If the layout has no title
		// view, the call does nothing.
		TextView issueTitleTxt = (TextView) findViewById(R.string.issueListTable_Cell_TitleTxtId);
		if (issueTitleTxt!=null){
			issueTitleTxt.setText(issueTitle);
			Util.setFontsForTableIssueItem(issueTitleTxt);
		}
	}
	
	/**
	 * Same as the single-argument version, but also applies a colour before the fonts are set.
	 */
	public void setIssueTitle(String issueTitle, int issueTitleColor){
		TextView issueTitleTxt = (TextView) findViewById(R.string.issueListTable_Cell_TitleTxtId);
		if (issueTitleTxt!=null){
			issueTitleTxt.setText(issueTitle);
			issueTitleTxt.setTextColor(issueTitleColor);
			Util.setFontsForTableIssueItem(issueTitleTxt);
		}
	}
	
	/**
	 * Call this method on the baseView that contains this grid cell to set the teaserText
	 * @param teaserText
	 */
	public void setTeaserText(String teaserText){
		TextView teaserTxt = (TextView) findViewById(R.string.issueListTable_Cell_TeaserTxtId);
		if (teaserTxt!=null){
			teaserTxt.setText(teaserText);
			Util.setFontsForTableIssueItem(teaserTxt);
		}
	}
	
	public void setTeaserText(String teaserText, int teaserColor){
		TextView teaserTxt = (TextView) findViewById(R.string.issueListTable_Cell_TeaserTxtId);
		if (teaserTxt!=null){
			teaserTxt.setText(teaserText);
			teaserTxt.setTextColor(teaserColor);
			Util.setFontsForTableIssueItem(teaserTxt);
		}
	}
	

}

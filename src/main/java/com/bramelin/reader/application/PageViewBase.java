/*
 * Drives the print-page reader screen by loading the selected issue's feed on the download thread
 * and, once onContentLoaded reports that feed, handing its pages to the PageView and showing the
 * bars. Page changes reported by the PageView are tracked for analytics. When the dynamic config
 * enables it, each page change also refreshes an overlay ListView of the articles linked from the
 * visible pages, which the inner adapter fills. That list is shown and auto-hidden through one
 * shared Timer field, and its position is recomputed after layout so it stays clear of the audio
 * player. The page number and video position survive recreation through the saved-state bundle and
 * application fields.
 */
package com.bramelin.reader.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PageView;
import com.bramelin.reader.pageview.PageViewArticleListCell;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PageViewBase extends ReaderActivityBase implements IDownloadedContentLoader
, PageView.OnPageViewStateChangeListener{
	
	/**
	 * Reset to false whenever a load starts and set to true only when onContentLoaded receives the
	 * current issue.
	 */
	private boolean currentIssueFeedLoaded=false;
	/**
	 * Stays null unless the dynamic config enables the print-page list view, so code that reaches
	 * it outside init must check the same flag or null.
	 */
	private ListView pageViewArticleList=null;
	/**
	 * At most one pending auto-hide timer; showArticleList and hideArticleList cancel it before
	 * replacing or clearing it.
	 */
	private Timer hideArticleListTimer;
	private PageView pageView;
	private ContentFeed currentIssueFeed;
	/**
	 * Looked up by article in getView before a cell is created or recycled.
	 */
	Hashtable<ContentArticle, PageViewArticleListCell> articleListItemsCache=new Hashtable<ContentArticle, PageViewArticleListCell>();
	/**
	 * Inflated once on first use and reused for every header row.
	 */
	View articleListHeaderView = null;
	/**
	 * Kept so onContentLoaded, which runs later, can still read the saved "pageNo".
	 */
	private Bundle savedInstanceState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readerLibApplication.isPrintPage = true;
        setContentView(getLayoutResId());
        
        // Without a selected issue there is nothing to show, so the activity closes before init
        // touches any views.
        if ( (readerLibApplication.currentSelectedIssue==null) )
        {
        	finish();
        } 
        else
        {
            init();
            Rect rectgle= new Rect();
            Window window= getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            int ID_ANDROID_CONTENT = window.findViewById(Window.ID_ANDROID_CONTENT).getHeight();
            int ID_ANDROID_CONTENT_2= window.findViewById(Window.ID_ANDROID_CONTENT).getWidth();
            Log.i("SCREEN SIZE", "ID_ANDROID_CONTENT= " + ID_ANDROID_CONTENT + " " + ID_ANDROID_CONTENT_2);
            Log.i("SCREEN SIZE", "getWindowVisibleDisplayFrame= "+rectgle.toString());
            Size size = readerLibApplication.GetAppCurrentDisplaySize();
            Log.i("SCREEN SIZE", "GetAppCurrentDisplaySize= "+size.height+" "+size.width);
            
			this.savedInstanceState = savedInstanceState;
            // Restores the playback position that onSaveInstanceState stored for a playing video.
            if (savedInstanceState != null){
				readerLibApplication.currentVideoPosition = savedInstanceState.getLong("position"); 
            }
        }
        
	}
	
	@Override
	public void selectItem(Content issue) {
		super.selectItem(issue);
    	// Leaves this screen for the article list when no issue is selected, or when the issue has
    	// articles and the drawer is not set to open the print page by default.
    	if (readerLibApplication.currentSelectedIssue==null || 
    	    (!readerLibApplication.currentSelectedIssue.isPageOnlyIssue() && !getNavigationDrawer().shouldOpenPrintPageByDefault()))
    	{
    		// Clears the feed and article selection so the article list starts without one.
    		readerLibApplication.currentSelectedFeed=null;
    		readerLibApplication.currentSelectedArticle=null;
    		Intent intent=new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
    		startActivity(intent);
    		finish();
    	}
	}
	
	@Override
	protected void openPrintPage(){
		super.openPrintPage();
		pageView.openWebView();
	}
	@Override
	public void setCounterPage(String counterPage, boolean isLeftArrowVisible,
			boolean isRightArrowVisible) {
		super.setCounterPage(counterPage, isLeftArrowVisible, isRightArrowVisible);
	}

	@Override
	protected void prevPage() {
		super.prevPage();
		pageView.prevPage();
	}
	@Override
	protected void nextPage() {
		super.nextPage();
		pageView.nextPage();
	}


	public PageView getPageView() {
		return pageView;
	}

	private void init()
	{
		// Views are looked up by R.string ids, so the layout must assign these same ids.
		pageView=(PageView) findViewById(R.string.pageViewId);	
		pageView.readerActivityBase=this;
        topBar= (ViewGroup) findViewById(R.string.pageViewTopBarId);
        bottomBar= (ViewGroup) findViewById(R.string.pageViewBottomBarId); 
        PageViewThumbnailBar thumbnailBar = (PageViewThumbnailBar) findViewById(R.string.pageViewThumbnailBarId);
        // The bars are handed to the PageView so that it can show and hide them itself.
        pageView.SetBottomBar(bottomBar, topBar);
        pageView.SetThumbnailBar(thumbnailBar);
    	pageView.SetTopBar(topBar);
		// A missing icon asset only logs the stack trace, and the PageView is left without that
		// icon.
		try {
			
			pageView.videoBoxIcon = ReaderLibApplicationBase.BitmapFromAsset("PlayVideoIcon.png");
			pageView.audioBoxIcon = ReaderLibApplicationBase.BitmapFromAsset("PlayAudioIcon.png");

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (this.readerLibApplication.dynamicConfigFile != null && this.readerLibApplication.dynamicConfigFile.isValid() && this.readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()) {
			pageViewArticleList=(ListView)findViewById(R.string.pageViewArticleListId);
			// The list is optional in the layout, so the listener is attached only when the view
			// exists.
			if ( pageViewArticleList!=null )
				pageViewArticleList.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// When scrolling comes to rest or a fling starts, the list is shown again
						// with a fresh 3-second auto-hide.
						if ((scrollState == SCROLL_STATE_IDLE)||(scrollState == SCROLL_STATE_FLING)) {
						    showArticleList(true);
						}
					}
					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						
					}
				});
		}
		// Registered last, so that page-change callbacks arrive only after the views are wired.
		pageView.pageViewStateChangedListener = this;
	}
	
	@Override
	public void onCurrentPageChanged(int currentPageNumber) {
		// Analytics run on the download thread so tracking does not block the UI thread.
		this.readerLibApplication.downloadThreadHandler.post(new Runnable() {
			
			@Override
			public void run() { 
				trackPageView();
			}
		});
		if(VarsBase.useNavigationDrawer) {
			checkVisibilityWebViewBtn();
		}
		if ((this.readerLibApplication.dynamicConfigFile != null) &&  this.readerLibApplication.dynamicConfigFile.isValid() && this.readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()) {
			adjustSizeOfArticleListView();
			// Until onContentLoaded sets the adapter there are no boxes to show, so the refresh is
			// skipped.
			if (pageViewArticleList!=null && pageViewArticleList.getAdapter()!=null) {
				// Jumps ahead of queued downloads so the list reflects the new page without
				// waiting.
				this.readerLibApplication.downloadThreadHandler.postAtFrontOfQueue(new Runnable() {
					
					@Override
					public void run() {
						DownloadedContentSetManager issueDcsm = currentIssueFeed.getIssueDcsm();
						ArrayList<BoxLink> boxes = getUniqueBoxesForFrameNo(pageView.getCurrentFrameIndex());
						for (BoxLink boxLink : boxes){
							ContentArticle contentArticle = issueDcsm.getContentArticle(boxLink.url);
							PageViewArticleListCell cell = articleListItemsCache.get(contentArticle);
						}
						final View mainView=findViewById(android.R.id.content);
						// View changes must happen on the UI thread, so the result is posted back
						// to the content view.
						mainView.post(new Runnable() {
							
							@Override
							public void run() {
								pageViewArticleList.invalidateViews();
								// Shows the list when the new page has linked articles and hides
								// it otherwise; getCount recomputes the boxes for the current
								// frame.
								if (pageViewArticleList.getAdapter().getCount()>0) {
									showArticleList();
								}
								else {
									hideArticleList();
								}
							}
						});

					}
				});
			}
		}

	}
	@Override
	public void onThumbBarShow() {
		// Keeps the article list from overlapping the thumbnail bar.
		hideArticleList();
	}
	@Override
	public void showBars() {
		super.showBars();
		// Reappears with the bars if it was hidden, for example by the auto-hide timer.
		if ( pageViewArticleList!=null  && (readerLibApplication.dynamicConfigFile != null) && this.readerLibApplication.dynamicConfigFile.isValid() && this.readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()){
			if ( pageViewArticleList.getVisibility() != View.VISIBLE) {
				showArticleList();
			}
		}
	}
    @Override
    protected void checkVisibilityWebViewBtn() {
    	super.checkVisibilityWebViewBtn();
    }
    
	@Override
	public void hideBarsTimerFired() {
		super.hideBarsTimerFired();
		if (readerLibApplication.dynamicConfigFile != null && this.readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage() && pageViewArticleList.getVisibility() == View.VISIBLE){
		}
	}
	
	/**
	 * Passing true starts a 3-second timer that hides the list again. Passing false only cancels
	 * any pending hide, which keeps the list open while the user touches it.
	 */
	public void showArticleList(Boolean hideOnTimer) {
		if (readerLibApplication.dynamicConfigFile != null && this.readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())
		{
			// The list is made visible only if it has rows, but any pending timer is still
			// cancelled below.
			if (pageViewArticleList.getAdapter()!=null && pageViewArticleList.getAdapter().getCount()>0)
			{
				pageViewArticleList.setVisibility(View.VISIBLE);
			}
			if (hideArticleListTimer!=null)
			{
				hideArticleListTimer.cancel();
				hideArticleListTimer.purge();
			}
			if (hideOnTimer) {
				// A new Timer starts its own thread, so the hide is marshalled back with
				// runOnUiThread before the view is touched.
				hideArticleListTimer=new Timer("PageViewHideTimer");
				hideArticleListTimer.schedule(new TimerTask() { 
			
					@Override
					public void run() {
						PageViewBase.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								hideArticleList();
							}
						});
					}	
				}, 
						3000);
			}
		}
	}
	
	/**
	 * Convenience form that always auto-hides after the timeout.
	 */
	private void showArticleList() {
		showArticleList(true);
	}

	
	private void hideArticleList()
	{
		// Acts only while the list is visible, so repeated calls are harmless.
		if (readerLibApplication.dynamicConfigFile != null && this.readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage() && pageViewArticleList.getVisibility() == View.VISIBLE)
		{
			if (hideArticleListTimer!=null)
			{
				hideArticleListTimer.cancel();
				hideArticleListTimer.purge();
				hideArticleListTimer=null;
			}
			// INVISIBLE rather than GONE, so the list keeps its layout space and the margins set
			// by adjustSizeOfArticleListView stay valid.
			pageViewArticleList.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns null when the list view is disabled by config. Otherwise it collects the
	 * article-type box links of every page shown in the frame, dropping later links whose URL
	 * matches an earlier one regardless of case. For example, page 4 linking A and B plus page 5
	 * linking a and C gives [A, B, C].
	 */
	protected ArrayList<BoxLink> getUniqueBoxesForFrameNo(int frameIndex) {
		ArrayList<BoxLink> resultList = null;
		if (readerLibApplication.dynamicConfigFile != null && this.readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()) {
			int frameCurrentPageLeftIndex=frameIndex;
			// In landscape a frame can hold two pages, so the pages come from the
			// orientation-aware mapping.
			int[] pageNoForFrameNo = pageView.getPagesNoForFrameNo(frameCurrentPageLeftIndex, pageView.getCurrentOrientationIsPortrait());
			resultList = new ArrayList<BoxLink>();
			for (int pageNo : pageNoForFrameNo){
				// Page numbers index the available-only page list, the same list that
				// LoadIssueFeed receives.
				ContentImagePage imagePage= (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageNo);
				ArrayList<BoxLink> boxForCurrentPageArray = imagePage.getBoxLinks();
				if(boxForCurrentPageArray != null)
					for ( BoxLink boxLink : boxForCurrentPageArray){
						if (boxLink.getBoxContentType()==ContentType.article){
							Boolean isUnique = true;
							// Linear scan over the links kept so far; the first occurrence of each
							// URL wins and order is preserved.
							for (BoxLink  boxLink1 : resultList){
								isUnique = !boxLink1.url.equalsIgnoreCase(boxLink.url);
								if (!isUnique) break;
							}
							if (isUnique) resultList.add(boxLink);
						}
					}
			}
		}
		return resultList;
	}
	
	protected void decorateCellWithArticle(PageViewArticleListCell cell,
			ContentArticle article) {
		cell.decorateWithArticle(article);
		// Comments that have not been loaded yet are fetched with the cell as display target, so
		// the cell updates itself when loading finishes.
		if (article.getSocialMediaComments() == null) {
			article.startLoadingWithDisplayTarget(cell, false, 0);
		}
	}
	
	protected void decorateCellOnPosition(PageViewArticleListCell cell, int position){
		if (readerLibApplication.dynamicConfigFile != null && this.readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()) {
			ContentArticle article = articleForIndexPath(position);
			decorateCellWithArticle(cell, article);
		}
	}
	
	
	/**
	 * Recomputes the unique boxes for the current frame on every call, so the index must lie
	 * within getUniqueBoxesForFrameNo's current size.
	 */
	protected ContentArticle articleForIndexPath(int indexPath){
		BoxLink boxForCell = getUniqueBoxesForFrameNo(pageView.getCurrentFrameIndex()).get(indexPath);
		DownloadedContentSetManager issueDcsm = currentIssueFeed.getIssueDcsm();
		ContentArticle article = issueDcsm.getContentArticle(boxForCell.url);
		
		return article;
	}
	
	/**
	 * Reuses the recycled cell when one is given; otherwise it inflates one with attachToRoot
	 * false, because the ListView attaches rows itself.
	 */
	protected PageViewArticleListCell createPageViewArticleListCellForArticle(ContentArticle contentArticle, PageViewArticleListCell convertView){
		PageViewArticleListCell cell = convertView;
		if ( cell==null ){
			LayoutInflater inflater = getLayoutInflater();
			cell = (PageViewArticleListCell) inflater.inflate(R.layout.printpagearticlelistcell, pageViewArticleList, false);
		}
		cell.pageViewBase=this;
		decorateCellWithArticle(cell, contentArticle);
		return cell;
	}

	private void adjustSizeOfArticleListView()
	{
		final View mainView=findViewById(android.R.id.content);
		// Posted so it runs after layout, when the view widths and positions are real rather than
		// zero.
		mainView.post(new Runnable() {
			
			@Override
			public void run() {
				if ( pageViewArticleList!=null )
				{
					int mainViewPortraitWidth;
					
					// The shorter screen side is used as the portrait width, so the cap is the
					// same in both orientations.
					if (mainView.getWidth()<mainView.getHeight())
						mainViewPortraitWidth=mainView.getWidth();
					else
						mainViewPortraitWidth=mainView.getHeight();
					// Resizes only if the list is wider than half that width or overlaps the audio
					// player. For example, with a 1280x800 content view and right edge 1280, the
					// left edge becomes 1280-400=880 and the width 400; an audio player ending at
					// 950 moves the left edge to 950 and the width to 330.
					if (pageViewArticleList.getWidth() > mainViewPortraitWidth/2 || ((audioPlayer != null) && (audioPlayer.getRight() > pageViewArticleList.getLeft())) )
					{
						int newLeftPos=mainView.getRight()-mainViewPortraitWidth/2;
						if (audioPlayer != null && audioPlayer.getRight()>newLeftPos)
							newLeftPos=audioPlayer.getRight();
						
						RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
						
						lp.leftMargin=newLeftPos;
						lp.width=mainView.getRight()-newLeftPos;
						
						if (VarsBase.articleListViewAlignedToTopOfPage && currentIssueFeed != null && currentIssueFeed.getIssuePagesArray_AvailableOnly().size()>0) {	
							
							pageView.currentIssueFeed = currentIssueFeed;
							// The top margin lines the list up with the page top below the top
							// bar; the PageView needs the feed set first to compute it.
							lp.topMargin = pageView.articleListViewTopOffsetOfPage(topBar.getHeight());
										
						}		
						
						pageViewArticleList.setLayoutParams(lp);

						
						int cnt=0;
						
						if ( pageViewArticleList!=null && ((ListView)pageViewArticleList).getAdapter()!=null)
							cnt=((ListView)pageViewArticleList).getAdapter().getCount();
						
						// Re-evaluates visibility because resizing happens on every page change.
						if (cnt > 0) {
							showArticleList();
						}
						else
							hideArticleList();
						

					}		
					
				}
			}
		});
	}

	@Override
	protected void initializeData()
	{
		currentIssueFeed=readerLibApplication.currentSelectedIssue;
		currentIssueFeedLoaded=false;
		
		// The issue may have been cleared between onCreate and this call, so the activity closes
		// instead of loading.
		if ( currentIssueFeed == null ) finish();
		else
		{
			if ( currentIssueFeed != null ) {
				Util.getProgressDialog(this);
				// The dialog stays until onContentLoaded, onDownloadError or onPause dismisses it.
				progressDialog= ProgressDialog.show(this, "", "Loading...", true, false);

				this.readerLibApplication.downloadThreadHandler.post(new Runnable() {				
					@Override
					public void run() {
	
						// Loads on the download thread with this activity as display target, so
						// the result arrives in onContentLoaded or onDownloadError.
						currentIssueFeed.startLoadingWithDisplayTarget(PageViewBase.this, false, 0);
					}});
				}
			// Attaches the shared audio player before the list is sized, because the sizing keeps
			// the list clear of it.
			audioPlayer = getSharedAudioPlayer(); 
			super.AttachAudioPlayer();
			adjustSizeOfArticleListView();
		}
	}


	@Override
	public void onLowMemory() {
		if( pageView != null)
			pageView.onLowMemory();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled result closes the reader; any other result clears application state and
		// reloads the currently selected issue from scratch.
		if ( resultCode==RESULT_CANCELED )
		{
			finish();
		}
		else
		{
			currentIssueFeedLoaded=false;
			Util.getProgressDialog(this);
			progressDialog=ProgressDialog.show(this, "","Loading...", true, false);
			readerLibApplication.clearAll();
			currentIssueFeed=readerLibApplication.currentSelectedIssue;
			currentIssueFeed.startLoadingWithDisplayTarget(this, false, 0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onContentLoaded(IContent content) {
		readerLibApplication.clearWebHistory=false;
		// Matched by reference, so callbacks for other content loaded with this target are
		// ignored.
		if ( content == currentIssueFeed )
		{
			currentIssueFeedLoaded=true;
			
			// The callback can arrive from the download thread, so all view work is moved to the
			// UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// An issue with no available pages cannot be paged through, so the print page
					// is opened and this screen closes.
					if (((ContentFeed)content).getIssuePagesArray_AvailableOnly() == null || ((ContentFeed)content).getIssuePagesArray_AvailableOnly().size() == 0) {
						if (readerLibApplication.clickHolder!=null) {
								readerLibApplication.clickHolder.setOpenOperation(3);
								pageView.currentIssueFeed=currentIssueFeed;
						}
						openPrintPage();
						finish();
					}
					else {
						
						int pageNo = readerLibApplication.currentPage;
						
						

						// A saved page number from recreation takes precedence over the
						// application's last page.
						if(savedInstanceState != null)
							if(savedInstanceState.containsKey("pageNo"))
								pageNo = savedInstanceState.getInt("pageNo");

						// The zoom scale is computed before the feed is loaded at the chosen page.
						pageView.CalcZoomedScale((ContentFeed)content);
						pageView.LoadIssueFeed((ContentFeed)content, pageNo);
						dismissProgressDialog();
						showBars();
						if (pageView.thumbnailBar != null) pageView.preloadImageTileThumbs_LoadThread();
						if ((readerLibApplication.dynamicConfigFile != null) && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()) {	
							try 
							{	
								
								if ( pageViewArticleList != null ) {
								// The adapter is set only now, because its rows need the loaded
								// pages; onCurrentPageChanged skips the list until this happens.
								pageViewArticleList.setAdapter(new PageViewArticleListAdapter());
								pageViewArticleList.invalidateViews();
								if (VarsBase.articleListViewAlignedToTopOfPage ) {
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();	
									
									pageView.currentIssueFeed = currentIssueFeed;
									lp.topMargin = pageView.articleListViewTopOffsetOfPage(topBar.getHeight());
									
									pageViewArticleList.setLayoutParams(lp);
									
								}	
								}
							} catch (Exception e) { e.printStackTrace(); Log.d(ReaderActivityBase.TAG, "Error: " + e.getMessage()); }
							
						}
						getNavigationDrawer().autoOpenDrawer();
					}	
				}});
		}
	}
	
	@Override
	public void onDownloadError(IContent content, Exception ex) {
		// The dialog is closed before the base class handles the error.
		dismissProgressDialog();
		super.onDownloadError(content, ex);
	}

	@Override 
	protected void onPause() {
	    super.onPause();
	    // Remembers the page so a later load of this screen, without saved state, resumes where
	    // the reader left off.
	    readerLibApplication.currentPage = pageView.getCurrentPageIndex();
	    dismissProgressDialog();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt("pageNo",pageView.getCurrentPageIndex());

		if(pageView.getVideoPlayer() != null){
			for(VideoPlayer video : pageView.getVideoPlayer()){
				// Only a playing video's position is stored; if several are playing, the last one
				// in the list wins.
				if(video.getPlayer().getPlayerControl().isPlaying())
					outState.putLong("position", video.getPlayer().getPlayerControl().getCurrentPosition());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Fullscreen and playback flags are reset only when the user leaves, not when the activity
		// is recreated, for example on rotation.
		if(isFinishing()){
			readerLibApplication.isFullscreen = false;
			readerLibApplication.isPlay = false;
			readerLibApplication.currentVideoPosition = 0;
		}
		
		// Cancelling the timer prevents a hide callback from running against a destroyed activity.
		if (hideArticleListTimer != null) {
			hideArticleListTimer.cancel();
			hideArticleListTimer.purge();
			hideArticleListTimer = null;
		}
		// Video players are cleared and destroyed before the page view releases its resources and
		// stops its thread.
		if(pageView != null){
			if(pageView.getVideoPlayer() != null){
				pageView.clearVideoPlayer();
				pageView.destroyVideoPlayer();
			}
			pageView.releaseResources();
			pageView.stopThread();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// In fullscreen, Back only shrinks the video instead of leaving the screen.
		if(readerLibApplication.isFullscreen){
			switchOffFullscreen();
		}else super.onBackPressed();
	}
	
	public void switchOffFullscreen(){
		Log.d(TAG, "Switch off");
		if(pageView != null && pageView.getVideoPlayer() != null)
			for (VideoPlayer video : pageView.getVideoPlayer())
				video.switchSizeScreen();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		// Consumes Back while in fullscreen so it is not also handled as navigation; all other
    		// keys go to the base class.
    		if (readerLibApplication.isFullscreen) {
    			switchOffFullscreen();
    			return true;
    		}
    		break;
    	}
		return super.onKeyDown(keyCode, event);
	}
	
	private void trackPageView()
	{
        Integer currentPage =pageView.getCurrentPageIndex();
		// In portrait a single page is tracked. In landscape the first and last pages are shown
		// alone, and any other page is tracked as a left and right pair.
		if(pageView.currentOrientationIsPortrait)
		{
	        ContentImagePage contentImagePage = currentIssueFeed.contentImageForPage(currentPage);
			ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPageView(contentImagePage, currentIssueFeed);
		}
		else
		{
			ContentImagePage leftContentImagePage;
			ContentImagePage rightContentImagePage=null;
	        if ((currentPage == 0) || (currentPage == currentIssueFeed.numberOfPages() - 1))
	        {
	            leftContentImagePage = currentIssueFeed.contentImageForPage(currentPage);
	        }
	        else
	        {
	        	leftContentImagePage = currentIssueFeed.contentImageForPage(pageView.pageNumberForLeftPageOnCurrentScreen());
				rightContentImagePage = currentIssueFeed.contentImageForPage(pageView.pageNumberForRightPageOnCurrentScreen());
	        }
			ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPageViewInLandscape(leftContentImagePage, rightContentImagePage, currentIssueFeed);
		}
	}
    @Override
	public int getLayoutResId() {
		return R.layout.pageview;
	}
	
public class PageViewArticleListAdapter extends BaseAdapter{


	@Override
	public int getCount() {
		// The count is the number of unique linked articles on the current frame, plus one header
		// row when the header is enabled; a frame without articles gives 0, so no lone header is
		// shown.
		int result = 0;
		if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()){	
			ArrayList<BoxLink> boxes = getUniqueBoxesForFrameNo(pageView.getCurrentFrameIndex());
			if (boxes.size() >0) result = VarsBase.showHeaderOfArticleListOnPPVC ? boxes.size()+1 : boxes.size();
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType (int position){
		// Type 0 is the header and type 1 an article cell, so the ListView never passes a header
		// view as convertView for an article row.
		return VarsBase.showHeaderOfArticleListOnPPVC && position==0 ? 0 : 1; 
	}
	
	@Override
	public int getViewTypeCount (){
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View result = null;
		
		if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()){	

			LayoutInflater inflater = getLayoutInflater();
			if (position == 0 && VarsBase.showHeaderOfArticleListOnPPVC) {
				if ( articleListHeaderView == null )
					articleListHeaderView = inflater.inflate(R.layout.pageviewarticlelistheader, parent, false);
				result  = articleListHeaderView;
			}
			else {
				// Shifts the position past the header so that row 1 maps to box 0.
				int index = VarsBase.showHeaderOfArticleListOnPPVC ? position - 1 : position;
				ContentArticle contentArticle = articleForIndexPath(index);
				// A cached cell for the article is used as is; otherwise the recycled view is
				// reused or a new cell is inflated.
				PageViewArticleListCell cell = articleListItemsCache.get(contentArticle);
				
				if (cell == null)
					cell = createPageViewArticleListCellForArticle(contentArticle, (PageViewArticleListCell) convertView);
				result  = cell;
				
			}
			// Each touch-down shows the list without a hide timer, cancelling a pending auto-hide
			// while the user interacts with it; returning false lets the list still handle the
			// touch.
			result.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						showArticleList(false);
					}
					return false;
				}
			});
		}
		
		return result;
	}
}

}

/*
 * Shows issue content (feeds, articles and tag pages) as a horizontal strip of three displays from
 * a ContentDisplayPool inside one FrameLayout, which the user swipes left and right. Touches on
 * the root go to a TouchHandler whose listener scrolls the strip while the finger moves and, on
 * release or fling, rotates the left, centre and right displays together with prevContent,
 * currContent and nextContent. Loading is asynchronous: findCurrentContent starts loading the
 * issue with this activity as loader, onContentLoaded then fills the centre display, and the
 * AdjacentContentFinder reports neighbours through previousContentFound and nextContentFound,
 * which fill the side displays. With the navigation drawer, open operation 1 or 5 on the click
 * holder shows an issue list or PDF page view instead of the strip. The class also handles up and
 * back navigation, jumps to print pages, and sends link-click analytics.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.AdjacentContentFinder;
import com.bramelin.reader.lib.helper.ContentDisplayPool;
import com.bramelin.reader.lib.helper.TouchHandler;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;

import java.io.File;

public class ContentWebViewBase 	extends ReaderActivityBase 
									implements IDownloadedContentLoader, View.OnTouchListener, AdjacentContentFinder.AdjacentContentListener
{

	/**
	 * Set to this in onCreate; checkSwipe applies its issue-boundary rules only once it is set.
	 */
	private ContentWebViewBase contentWebView;
	
	
	/**
	 * Link whose analytics event is held back until its target content has loaded; the matching
	 * content is kept in the next field.
	 */
	ContentArticle.ArticleHtmlLink linkWaitingToTrack;
	
	/**
	 * onContentLoaded compares each loaded content with this, sends the held event on a match,
	 * then clears it.
	 */
	Content contentOfLinkWaitingForEnclosingFeedsToTrack;
	
	
	public static final String TAG = ContentWebViewBase.class.getSimpleName();

	/**
	 * Intent extra key; its presence alone, whatever its value, sets loadedForVideoArticle, and
	 * then upPressed finishes instead of moving to the enclosing feed.
	 */
	public static final String  displayVideoArticle =  "displayVideoArticle";
	protected Boolean loadedForVideoArticle = false;
	
	/**
	 * Print page index for the current content, -1 when none; findPrintPage sets it, and
	 * openPrintPage and goToPageView treat -1 as page 0.
	 */
	protected int pageToView = -1;
	
    //the main container holding the 3 webviews and sliding them to the left and right
    protected FrameLayout root;
    
    //objects used to aggregate the touch events and modify the container's scroll (translation)
    protected TouchHandler touchHandler;
    protected DisplayMetrics metrics;

    //content finder listens for pages near current content page
    protected AdjacentContentFinder mFinder;

    /**
     * prevContent and nextContent stay null until the finder reports them; showPreviousPage and
     * showNextPage refuse to move without them.
     */
    protected Content prevContent, nextContent, currContent;

    //as the user swipes, the webviews rotate so that there is only 3 attached at any given time
	protected ContentDisplay contentLeft, contentRight;
	protected ContentDisplay contentCenter;

	/**
	 * Taken from the "AnchorName" extra and handed to the next centre display only once, then
	 * cleared.
	 */
	protected String anchorName = null;
	
    protected ContentDisplayPool mPool;

    /**
     * Slot of the centre display in the strip; the root's resting scroll is currentPage *
     * widthPixels, e.g. slot 2 at 1080 px width gives 2160. It drops below 0 when the user swipes
     * back from slot 0, since neighbours sit at currentPage - 1 and + 1.
     */
    protected int currentPage = 0;

    public  ContentFeed currentIssue;
    protected ContentArticle currentArticle;
    public IssueListTableWithoutActivity issueTable;
    public PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity;
    
    public int getLayoutResId() {
        return 0;
    }
    
    /**
     * Reads the intent extras before init, because init and the later content search use the video
     * flag and anchor.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loadedForVideoArticle = false;
		Bundle extras= getIntent().getExtras();
		
		if (extras != null)
		{
			if (extras.containsKey(displayVideoArticle))
			{
				loadedForVideoArticle = true;
			}
			if (extras.containsKey("AnchorName")){
				anchorName = extras.getString("AnchorName");
			}
		}
		
		contentWebView = this;
		readerLibApplication.isArticle = true;
		
		if (VarsBase.useNavigationDrawer)
		{
			// With the drawer, the drawer layout is set through the superclass first; the strip
			// mode of init then sets its own root as content view.
			super.setContentView(R.layout.navigation_drawer);
		}

        init();
        
    }
    
    @Override
    protected void initializeData() {
    	super.initializeData();
    	if(VarsBase.useNavigationDrawer) {
    		getNavigationDrawer().initializeData();
    	}
    }
    
    /**
     * Returns the reference stored in onCreate, so it is null before onCreate has run.
     */
    public ContentWebViewBase getInstance(){
    	return contentWebView; 
    }

    private GroupItem currentGroup = null;
    
    /**
     * A new selection from the drawer drops all strip state and builds the screen again from the
     * application's current selection.
     */
    @Override
    public void selectItem(Content _parentIssue) {
    	super.selectItem(_parentIssue);
    	clearAll();
    	init();
    }
    
    /**
     * mPool is not cleared here; init builds a new pool in strip mode, while the issue-list and
     * print-page modes leave the old one.
     */
    private void clearAll(){
    	readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		loadedForVideoArticle = false;
		mFinder = null;
	    root = null;
	    currentArticle = null;
	    currContent = prevContent = nextContent = null;
		contentLeft = contentRight = contentCenter = null;
	    touchHandler = null;
    }

    /**
     * Lazily runs the whole of init when no pool exists, so every caller may build the screen as a
     * side effect; in the issue-list and print-page modes init creates no pool and this still
     * returns null.
     */
    public ContentDisplayPool getmPool(){
    	if (mPool == null){
    		init();
    	}
    	return mPool;
    }
    
    /**
     * Chooses one of three modes from the click holder's open operation: 1 builds an issue list, 5
     * builds a PDF page view, anything else (or no drawer or holder) builds the swiping strip.
     */
    public void init(){

    	pdfViewBaseWithoutActivity = null;
		if (readerLibApplication.currentSelectedIssue != null){
			currentGroup = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);
		}
		
    	if (VarsBase.useNavigationDrawer && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == 1){
    		readerLibApplication.isPrintPage = false;
    		issueTable = new IssueListTableWithoutActivity(this);
    		issueTable.initTableIssueView();
    	}else if(VarsBase.useNavigationDrawer && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == 5 ){
    		readerLibApplication.isIssueList = false;
    		pdfViewBaseWithoutActivity = new PDFViewBaseWithoutActivity(this);
    		pdfViewBaseWithoutActivity.initPrintPageView();
    	}else{
    		readerLibApplication.isIssueList = false;
    		readerLibApplication.isPrintPage = false;
    		
    		// Metrics must be read before initPool, which hands them to the pool's constructor.
    		metrics = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);

        	// This local shadows the field of the same name; initPool stores the same view in the
        	// field.
        	final FrameLayout root = initPool();
				        
	        mFinder = new AdjacentContentFinder(this);
	                
		    touchHandler = new TouchHandler(this, new TouchHandler.TouchListener() {
		    	
		    	// Gesture state shared by the listener's callbacks: the direction is fixed once
		    	// per gesture, and canSwipe carries checkSwipe's verdict from onScroll to
		    	// onScrollUp and onFling.
		    	boolean directionLocked = false;
		    	boolean vertical;
		    	
		    	boolean canSwipe = true;
		    	
		        @Override
		        public boolean onDown(MotionEvent e) {
		        	// A new gesture unlocks the direction; the return value reports whether the
		        	// centre display is still loading.
		        	directionLocked = false;
		            return contentCenter != null && contentCenter.isLoading();
		        }

		        @Override
		        public void onShowPress(MotionEvent e) {
		        }

		        @Override
		        public boolean onSingleTapUp(MotionEvent e) {
		            return false;
		        }

		        @Override
		        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		        	
		        	boolean res = false;
		    		//allow swiping on this content?

		            int dist = (int) (e1.getRawX() - e2.getRawX());
		            
		            if (directionLocked == false) 
		            {
		            	//lock the gesture direction on its first scroll event
		            	directionLocked = true;
		            	// Decided on the first scroll event only; with dist 10 and vertical travel
		            	// 40 the whole gesture counts as vertical and never pages.
		            	vertical = Math.abs(dist) < Math.abs(e1.getRawY() - e2.getRawY()); 
		            }
		            
		            if (vertical == false) 
		            {
		            	// A blocked swipe also sets canSwipe to false, so the release and fling of
		            	// this gesture do nothing.
		            	if (checkSwipe(dist))
		            	{
		            		canSwipe = false;
		            		return res;
		            	}
		            	canSwipe = true;
		            	
			            // When the centre display takes the distance itself, the root stays at the
			            // page offset; otherwise the root moves with the finger, e.g. slot 1,
			            // width 1080, dist 200 scrolls to 1280.
			            if (contentCenter.scrollBy(dist))
			            {
			            	root.scrollTo(currentPage * metrics.widthPixels, 0);
			            }
			            else
			            {
			            	root.scrollTo((currentPage * metrics.widthPixels) + dist, 0);
			            }
			            showBars();

			            //return here so this gesture is still recognized by the onTouchEvent
			            res = true;
		            }
		            
		            return res;
		        }

		        @Override
		        public boolean onScrollUp(float distance) {
		        	boolean res = false;
		        	if (canSwipe == true) 
		        	{
			            // The threshold is half the screen: at 1080 px a release at 600 goes back,
			            // at -600 goes forward, and anything between snaps back unless the centre
			            // display consumes it.
			            if (distance > metrics.widthPixels / 2) {
			                showPreviousPage();
			            } else if (distance < -metrics.widthPixels / 2) {
			                showNextPage();
			            } else if (contentCenter.scrollBy((int)-distance)){
			            	// When the centre display took the distance, its own page result is
			            	// returned and the strip is not snapped.
			            	return contentCenter.showPage(0);
			            }
			            showCurrentPage();
			            
			            // Reports the release as handled unless the gesture was locked as
			            // vertical.
			            res = !(directionLocked && vertical);
		        	} 
		            
		            return res;
		        }

		        @Override
		        public void onLongPress(MotionEvent e) {
		        }

		        @Override
		        public boolean onFling(float distance) {
		        	boolean res = false;
		        	if (canSwipe == true) 
		        	{
			            // Only the sign counts: negative goes forward, zero or positive goes back,
			            // and showCurrentPage then animates the strip to the new slot.
			            if (distance < 0) {
			                showNextPage();
			            } else {
			                showPreviousPage();
			            }
			            showBars();
			            showCurrentPage();
			            res = true;
		        	}
		            return res;
		        }

		        @Override
		        public boolean onSingleTapConfirmed(MotionEvent e) {

		        	showBars();

		        	// A tap counts as handled only in the outer 12% on each side: at 1000 px
		        	// width, x below 120 or above 880.
		        	return  e.getX() < metrics.widthPixels * 0.12f
		        			|| e.getX() > metrics.widthPixels * 0.88f;
		        }

		        @Override
		        public boolean onDoubleTap(MotionEvent e) {
		        	goToPageView();
		            return true;
		        }


		    });
		    
			AttachAudioPlayer();
	
		    // Without a selected issue there is nothing to look up, and the strip stays empty.
		    if(readerLibApplication.currentSelectedIssue != null) {
		    	findCurrentContent();
		    }
			// Runs after findCurrentContent has obtained the centre display, so that display also
			// gets the current metrics.
			getmPool().configChanged(metrics);
		    showCurrentPage();
    	}
    }
    
	/**
	 * Creates the strip's root, routes its touches to onTouch, makes it the content view and
	 * builds a pool sized by metrics; metrics must already be set.
	 */
	@NonNull
	public FrameLayout initPool() {
		final FrameLayout root = new FrameLayout(this);
        root.setOnTouchListener(this);
        this.root = root;
        setContentView(root);
        mPool = new ContentDisplayPool(this, root, metrics);
		return root;
	}
    
    /**
     * Page steps are also forwarded to the PDF view when the print-page mode is active.
     */
    @Override
    protected void nextPage()
    {
    	super.nextPage();
    	if (pdfViewBaseWithoutActivity != null){
    		pdfViewBaseWithoutActivity.nextPage();
    	}
    }

    @Override
	protected void prevPage()
    {
    	super.prevPage();
 
    	if (pdfViewBaseWithoutActivity != null){
    		pdfViewBaseWithoutActivity.prevPage();
    	}
    }
    
    /**
     * Returns true to block a horizontal swipe of dist (positive means towards next). The issue
     * rules apply only when all three contents are known: an issue that hides its contents page
     * cannot be entered by swiping, and without cyclic swipe the issue cannot be left backwards
     * nor entered forwards. For example, with cyclic swipe off, current content an issue and dist
     * -50, the swipe is blocked.
     */
    public boolean checkSwipe(int dist)
    {
    	boolean result = false;
    	
    	if (contentWebView != null
    			&& nextContent != null 
    			&& prevContent != null 
    			&& currContent != null)
    	{
	    	if (currentIssue.isHideContentsPage() && ((nextContent.getContentType() == ContentType.issue && dist > 0) 
	    			|| (prevContent != null && prevContent.getContentType() == ContentType.issue && dist < 0)))
	    	{
	    		return true;
	    	}
	    	if (VarsBase.enableCyclicSwipe == false)
	    	{
	    		if (currContent.getContentType().equals(ContentType.issue) && dist < 0) 
	    		{
	    			return true;
	    		}
	    		else if (nextContent.getContentType().equals(ContentType.issue) && dist > 0) 
	    		{
	    			return true;
	    		}
	    	}
    	}
    	
    	// A tag feed with no neighbours on either side blocks both directions.
    	if (currContent != null && currContent instanceof ContentMyTagFeed)
    	{
    		if (prevContent == null && nextContent == null)
    		{
    			return true;
    		}
    	}
    	
    	// Reached only when no earlier rule returned: an issue's own disable-swiping flag decides;
    	// every other content type may swipe.
    	if (currContent != null && currContent.getContentType().equals(ContentType.issue))
    	{
    		result = ((ContentFeed)currContent).isDisableSwipingTemplate();
    	}
    	
    	return result;
    }
    
    
    //determines the current content and obtains the centre display for it
    public void findCurrentContent()
    {
    	// All displays are released first, so the centre display obtained below is the only one in
    	// use until neighbours are found.
    	getmPool().releaseAll();
    	currentIssue = readerLibApplication.currentSelectedIssue;
        currentArticle = null;
        currContent = prevContent = nextContent = null;
        if (readerLibApplication.currentSelectedArticle == null) 
        {
        	// With no article selected the centre is a feed display that shows the selected feed,
        	// or the issue itself when no feed is selected.
        	contentCenter = getmPool().obtainFeedDisplay(currentPage);
        	if (readerLibApplication.currentSelectedFeed == null)
        	{
        		currContent =  readerLibApplication.currentSelectedIssue;
        	}
        	else 
        	{
            	currContent =  (Content) readerLibApplication.currentSelectedFeed;
        	}
        }
        else 
        {
        	contentCenter = getmPool().obtainArticleDisplay(currentPage, false);
        	currentArticle = readerLibApplication.currentSelectedArticle;
            currContent = currentArticle;
        }
        if (currentIssue != null){
        	// Loads the issue with this as loader; the result arrives in onContentLoaded, which
        	// then loads currContent into the centre display.
        	currentIssue.startLoadingWithDisplayTarget(this, false, 3);
		}
        
        if (anchorName != null){
			contentCenter.anchor = anchorName;
			anchorName = null;
		}
        
        if (currContent != null){
        	if (VarsBase.useNavigationDrawer){
        		  // When the current content is the first child of an issue that hides its
        		  // contents page, the buttons are checked against the issue.
        		  if (currentIssue.getFirstChild() == currContent && currentIssue.isHideContentsPage()){
        			checkVisibilityButtons(currentIssue, pageToView);
        		} else {
        			checkVisibilityButtons(currContent, pageToView);
        		}
        		setTitleForCurrentContent();
        	}
        }
    }

    /**
     * Replaces the issue by its first child at slot 0 when the issue hides its contents page; feed
     * and tocIndex children get a feed display, others an article display. It loads nothing:
     * onContentLoaded calls loadCurrentContent right after it.
     */
    public void findContentForHideFlag()
    {
    	getmPool().releaseAll();
    	contentCenter.release();
    	currentIssue = readerLibApplication.currentSelectedIssue;
    	currentArticle = null;
        currContent = prevContent = nextContent = null;
		currContent =  readerLibApplication.currentSelectedIssue.getFirstChild();
		currentPage = 0;
		if (currContent != null){
			if (currContent.getContentType() == ContentType.feed || currContent.getContentType() == ContentType.tocIndex){
	        	contentCenter = getmPool().obtainFeedDisplay(currentPage);
	        } else {
	        	contentCenter = getmPool().obtainArticleDisplay(currentPage, false);
	        }
			
			if (anchorName != null){
				contentCenter.anchor = anchorName;
				anchorName = null;
			}
			if (VarsBase.useNavigationDrawer){
				checkVisibilityButtons(currContent, pageToView);
				setTitleForCurrentContent();
			}
		} 
    }

  /**
   * Tag contents get a title without a group; other contents need a click holder to find their
   * group, and without one no title is set.
   */
  public void setTitleForCurrentContent(){
	  if (VarsBase.useNavigationDrawer){
		  if (currContent instanceof ContentTagArticle || currContent instanceof ContentTagFeed || currContent instanceof ContentMyTagFeed){
			  setTitle(Util.getPathForCurrentContent(currContent, new Title(this, titleSegmentListener)));
		  } else {
			 
			  if (readerLibApplication.clickHolder != null){
				  GroupItem gItem = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
				  setTitle(Util.getPathForCurrentContent(currContent, new Title(this, titleSegmentListener, gItem)));
			  }
		  }
	  }
  }
  
  /**
   * The centre display first tries to go back within itself; only when it cannot does the strip
   * rotate: right display released, centre to right, left to centre. prevContent is then null
   * until the finder reports the new left neighbour, and the caller must run showCurrentPage to
   * scroll to the new slot.
   */
  protected void showPreviousPage()
    {
        if (contentCenter.showPage(-1) == false )
        {
	    	
	        if (prevContent == null || contentLeft == null)
	        {
	            return;
	        }
	        --currentPage;
	        if (contentRight != null) contentRight.release();
	        contentRight = contentCenter;
	        contentCenter = contentLeft;
	        nextContent = currContent;
	        currContent = prevContent;
	        prevContent = null;

	        getmPool().showBars();
	        findPrintPage(currContent);
	        // Its answer comes back through previousContentFound, which fills the left display at
	        // the new currentPage - 1.
	        mFinder.findPrevious(currContent);
	        readerLibApplication.lastOpenArticle = null;
	        
	        if (VarsBase.useNavigationDrawer){
				checkVisibilityButtons(currContent, pageToView);
				setTitleForCurrentContent();
			}
        }
    }
	
	/**
	 * Mirror of showPreviousPage: the left display is released, the strip moves one slot right,
	 * and nextContent waits for the finder's nextContentFound.
	 */
	protected void showNextPage()
    {
		if (contentCenter.showPage(1) == false )
		    {
		        if (nextContent == null || contentRight == null)
		        {
		            return;
		        }
		        ++currentPage;
		        if (contentLeft != null) contentLeft.release();
		        contentLeft = contentCenter;
		        contentCenter = contentRight;
		        prevContent = currContent;
		        currContent = nextContent;
		        nextContent = null;
		        
		        getmPool().showBars();
		        findPrintPage(currContent);
		        mFinder.findNext(currContent);
		        readerLibApplication.lastOpenArticle = null;
		        
		        if (VarsBase.useNavigationDrawer){
		        	if (currentIssue.getFirstChild() == currContent && currentIssue.isHideContentsPage()){
		        		checkVisibilityButtons(currentIssue, pageToView);
		        	} else {
		        		checkVisibilityButtons(currContent, pageToView);
		        	}
		        	setTitleForCurrentContent();
		        }
		    }
    }
 
    /**
     * Animates the root to the current slot over 100 ms in 10 ms ticks; it does nothing in modes
     * without a strip, where root or metrics is null.
     */
    public void showCurrentPage()
    {
	        if (readerLibApplication.clickHolder != null && currContent != null && currContent.getContentType() != ContentType.issue){
	        	readerLibApplication.clickHolder.setIsOpened(false);
	        }
	
	        if (metrics == null || root == null) return;

	        final int end = currentPage * metrics.widthPixels;
	        // Example: target 2160 from scroll 2000 gives dist 160; a tick with 50 ms left scrolls
	        // to 2160 - 160 * 50 / 100 = 2080, and onFinish lands exactly on 2160.
	        final int dist = end - root.getScrollX();
	        
	        new CountDownTimer(100, 10)
	        {

				@Override
				public void onFinish() 
				{
					root.scrollTo(end, 0);
				}

				@Override
				public void onTick(long millisUntilFinished) 
				{
					int newPos = (int) (end - (dist * millisUntilFinished / 100));

					root.scrollTo(newPos, 0);
				}
	        	
	        }.start();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pdfViewBaseWithoutActivity != null){
			pdfViewBaseWithoutActivity.onSaveInstanceState(outState);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// The timer is cancelled and purged before the superclass teardown, so none of its tasks
		// run after destroy.
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}
		if (pdfViewBaseWithoutActivity != null){
			pdfViewBaseWithoutActivity.onDestroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Moves one level up from the current content. isFaildRunning keeps the activity open on an
	 * issue after a failed load; otherwise articles and feeds go to their enclosing section feed,
	 * an issue goes back to the drawer's issue list, and the remaining cases finish.
	 */
	public void upPressed(boolean isFaildRunning) 
	{

		if (currContent == null){
			finish();
		}else if (currContent.getContentType() == ContentType.issue && isFaildRunning == true){
			Log.e(TAG, "Failed flag app is not closed");
		}else if (!loadedForVideoArticle && currContent != null && currContent.getContentType() != ContentType.issue) {
				// An issue or feed parent is shown in this same activity by resetting the
				// selection and running findCurrentContent; for a root feed, its first paid-only
				// child is opened instead.
				ContentFeed newFeed = currContent.getEnclosingSectionFeed();
				if (newFeed.getContentType() == ContentType.issue) {
					readerLibApplication.currentSelectedIssue = newFeed;
					readerLibApplication.currentSelectedFeed = null;
					readerLibApplication.currentSelectedArticle = null;
					findCurrentContent();
				} else if (newFeed.getContentType() == ContentType.feed) {
					readerLibApplication.currentSelectedFeed = newFeed;
					readerLibApplication.currentSelectedArticle = null;
					findCurrentContent();
				} else if (newFeed.getContentType() == ContentType.rootfeed) {
					if (newFeed.getAtomArrayWithPaidOnly() != null
							&& newFeed.getAtomArrayWithPaidOnly().size() > 0){
						Util.openCurrentContent(this, (Content) newFeed.getAtomArrayWithPaidOnly().get(0));
					} else {
						Log.e(TAG,
								 "currContent.parent.type is not issue or feed!");
						finish();
					}
				} else {
					Log.e(TAG,
							 "currContent.parent.type is not issue or feed!");
					finish();
				}
		} else if (currContent.getContentType() == ContentType.issue) {
			if (readerLibApplication.clickHolder != null){
				// Switching the holder to operation 1 with no position makes runOpenContent show
				// the issue list.
				readerLibApplication.clickHolder.setOpenOperation(1);
				readerLibApplication.clickHolder.setIsOpened(false);
				readerLibApplication.clickHolder.setPosition(-1);
				getNavigationDrawer().runOpenContent();
				
				if (VarsBase.useNavigationDrawer){
					ViewGroup sliderLayout = (ViewGroup) findViewById(R.id.slider_layout);
					if (sliderLayout != null){
						((SliderLayout) sliderLayout).expandView();
					}
					// When the drawer cannot show all groups, a click on this content's group is
					// simulated so it is shown expanded.
					if (getNavigationDrawer().isNotEnoughSpaceForGroups()){
						GroupItem fGroup = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
						if (fGroup != null){
							getNavigationDrawer().groupItemPerformClick(fGroup, 1);
						}
					}
				}
			} else {
				finish();
			}

		} else {
			finish();
		}
	}
	
	@Override
	public void setTitle(Title title) {
		super.setTitle(title);
	}
	
	@Override
	protected void backUp() {
		// The article is remembered before upPressed changes the current content, and the strip is
		// then animated to its slot.
		readerLibApplication.lastOpenArticle = currentArticle;
		upPressed(false);
		showCurrentPage();
	}

	@Override
	protected void checkVisibilityButtons(IContent cont, int pageToView) {
		if (VarsBase.useNavigationDrawer){
			super.checkVisibilityButtons(cont, pageToView);
		}
	}
	
	/**
	 * Before Lollipop the print page opens through goToPageView. In the PDF mode this goes back to
	 * the article on the PDF's current page (operation 3); otherwise it switches to the PDF mode
	 * (operation 5), starting at the page of the current content.
	 */
	@Override
	protected void openPrintPage() {
		super.openPrintPage();
		
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP){
			goToPageView();
			return;
		}

		if (pdfViewBaseWithoutActivity != null){
			if (readerLibApplication.clickHolder != null){
				readerLibApplication.clickHolder.setOpenOperation(3);
				readerLibApplication.clickHolder.setIsOpened(false);
				ContentArticle openArticle = null;
				if (pdfViewBaseWithoutActivity.getPdfHelper() != null){
					pdfViewBaseWithoutActivity.getPdfHelper().moveVideoPosition(0, 0);
					// The article is looked up by the boxes of the PDF's current page; with no
					// match the drawer opens its content as it stands.
					openArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getArticleForPrintPage(pdfViewBaseWithoutActivity.getPdfHelper().getBoxsCurrentPage());
				}
				if (openArticle != null){
					readerLibApplication.currentSelectedArticle = openArticle;
					init();
					Util.openCurrentContent(this, readerLibApplication.currentSelectedArticle);
					
				} else {
					getNavigationDrawer().runOpenContent();
				}
			}
		}else{
			if (pageToView == -1)
			{
				pageToView = 0;
			}
			if (readerLibApplication.clickHolder != null){
				readerLibApplication.clickHolder.setOpenOperation(5);
				readerLibApplication.clickHolder.setIsOpened(false);
				
				int positionCurrentPage = -1;
				if (this.currentIssue != null && pageToView < currentIssue.getIssuePDFPagesArrayWithPaidOnly().size()){
					ContentPDF  fromArrayObject = (ContentPDF)currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(pageToView);
					// pageToView indexes the paid-only PDF list, but the app's page must index the
					// available-only list; e.g. if the element at paid-only index 4 is at index 3
					// of the available-only list, currentPage becomes 3.
					positionCurrentPage  = currentIssue.getIssuePDFPagesArray_AvailableOnly().indexOf(fromArrayObject);
                }
				
				if (positionCurrentPage > -1)
				{
					ReaderLibApplicationBase.getInstance().currentPage = positionCurrentPage;
                }
				getNavigationDrawer().runOpenContent();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (VarsBase.useNavigationDrawer){
			checkVisibilityButtons(currContent, pageToView);
		}
		
		if (metrics == null) {
			metrics = new DisplayMetrics();
		}
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if (getmPool() != null){
			getmPool().resume();
			getmPool().configChanged(metrics);
		}
		
		if (pdfViewBaseWithoutActivity != null){
			pdfViewBaseWithoutActivity.onResume();
		}
	}
	
	/**
	 * Opens the print page of the current content in its own activity with a transition. Text-only
	 * or missing issues do nothing; a pageToView beyond the page list throws
	 * IndexOutOfBoundsException, which is caught and logged so nothing opens.
	 */
	public void goToPageView() {
		final ContentWebViewBase _this = this;
		try {
			ContentFeed parent = Util.foundIssue(currContent);
			if ((parent == null) || parent.isTextOnlyIssue()) {
				return;
			}
			
			if (pageToView == -1)
			{
				pageToView = 0;
			}
			
			if (pageToView >= 0)
			{

				// The PDF page list is used only when the issue has paid-only PDF pages, on
				// Lollipop or later, and with usePDFControlIfCan; otherwise image pages are used.
				if (readerLibApplication.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan){
					final ContentPDF  fromArrayObject = (ContentPDF)currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(pageToView);

					Intent intent = new Intent();
					
					if (VarsBase.useNavigationDrawer){
						intent.setClass(_this, readerLibApplication.getArticleWebViewClass());
					} else {
						intent.setClass(_this, readerLibApplication.getPDFViewClass());
					}


					TransitionHelper th = new TransitionHelper(_this, new TransitionTarget(fromArrayObject, intent), true);
					th.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {

						@Override
						public void onWillOpenTarget()
						{
							if (readerLibApplication.clickHolder != null)
							{
								readerLibApplication.clickHolder.setOpenOperation(5);
							}

							// Just before the target opens, the page is mapped from the paid-only
							// list to its index in the available-only list; it is stored only when
							// found.
							int positionCurrentPage = currentIssue.getIssuePDFPagesArray_AvailableOnly().indexOf(fromArrayObject);
							if (positionCurrentPage > -1)
							{
								ReaderLibApplicationBase.getInstance().currentPage = positionCurrentPage;
							}
						}

						@Override
						public void onWillCancel() {

						}
					});
					th.go();

				}
				else
				{
					final ContentImagePage fromArrayObject = (ContentImagePage)currentIssue.getIssuePagesArrayWithPaidOnly().get(pageToView);
					Intent intent = new Intent();
					intent.setClass(_this, readerLibApplication.getPageViewClass());
					TransitionHelper th = new TransitionHelper(_this, new TransitionTarget(fromArrayObject, intent), true);
					th.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {

						@Override
						public void onWillOpenTarget()
						{
							int positionCurrentPage = currentIssue.getIssuePagesArray_AvailableOnly().indexOf(fromArrayObject);
							if (positionCurrentPage > -1)
							{
								ReaderLibApplicationBase.getInstance().currentPage = positionCurrentPage;
							}
						}

						@Override
						public void onWillCancel() {

						}
					});

					th.go();
				}
				
			}
		}
		catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	/**
	 * Back first replays the click holder's recorded back operation through the drawer, setting
	 * the print-page and article flags from the operation it lands on; failing that, the PDF mode
	 * handles back itself, the issue list finishes, and the strip goes up a level.
	 */
	@Override
	public void onBackPressed() {
		readerLibApplication.lastOpenArticle = currentArticle;
		if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperationToBack() != 0){
			readerLibApplication.clickHolder.backOperation();
			
			if (readerLibApplication.clickHolder.getOpenOperation() == 5){
				readerLibApplication.isPrintPage = true;
				readerLibApplication.isArticle = false;
			} else if (readerLibApplication.clickHolder.getOpenOperation() == 3){
				readerLibApplication.isArticle = true;
				readerLibApplication.isPrintPage = false;
			}
			readerLibApplication.clickHolder.setIsOpened(false);
			getNavigationDrawer().runOpenContent();
			
			if (VarsBase.useNavigationDrawer){
				ViewGroup sliderLayout = (ViewGroup) findViewById(R.id.slider_layout);
				if (sliderLayout != null){
					((SliderLayout) sliderLayout).expandView();
				}
				if (getNavigationDrawer().isNotEnoughSpaceForGroups()){
					GroupItem fGroup = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
					if (fGroup != null){
						getNavigationDrawer().groupItemPerformClick(fGroup, 1);
					}
				}
			}
			
		}  else if (readerLibApplication.clickHolder != null && pdfViewBaseWithoutActivity != null && readerLibApplication.clickHolder.getOpenOperation() == 5){
			
			pdfViewBaseWithoutActivity.onBackPressed();
			
		}else if (readerLibApplication.clickHolder != null && issueTable != null && readerLibApplication.clickHolder.getOpenOperation() == 1){
			finish();
		} else {
			upPressed(false);
		}
	}
	
	@Override
	protected void onLoadingFailedCancelButton() {
		// The true flag makes upPressed keep the activity open when the failed content is an
		// issue.
		upPressed(true);
	}

	/**
	 * Chooses the display by exact class, so a subclass not listed gets no display; feed-like
	 * classes (ContentArticleWithTemplate among them) use a feed display, articles and
	 * interstitial adverts an article display, all at slot currentPage - 1.
	 */
	@Override
	public void previousContentFound(Content previous)
	{
	    prevContent = previous;
			    
		//load the previous content (swipe right) into the left webview
		if ((prevContent.getClass() == ContentFeed.class)
					|| (prevContent.getClass() == ContentTagFeed.class)
					|| (prevContent.getClass() == ContentArticleWithTemplate.class)
					|| (prevContent.getClass() == ContentMyTagFeed.class))
		{
			contentLeft = getmPool().obtainFeedDisplay(currentPage - 1);
		}
		else 
		{
			if ((prevContent.getClass() == ContentArticle.class)
						|| (prevContent.getClass() == ContentTagArticle.class))
			{
				contentLeft = getmPool().obtainArticleDisplay(currentPage - 1, true);
			}
			else if (prevContent.getClass() == ContentArticleIntersitialAdvert.class)
			{
				contentLeft = getmPool().obtainArticleDisplay(currentPage - 1, true);
			}
			else 
			{
				Log.e (TAG, "prevContent is not article or feed!");
				// With no left display, showPreviousPage refuses to move, so the user cannot swipe
				// onto this content.
				contentLeft = null;
			}
		}
	    
		if (contentLeft != null) contentLeft.loadContent(prevContent);
	}

	@Override
	public void nextContentFound(Content next)
	{
	    nextContent = next;
			
		//load the next content (swipe left) into the right webview
		if ((nextContent.getClass() == ContentFeed.class)
					|| (nextContent.getClass() == ContentTagFeed.class)
					|| (nextContent.getClass() == ContentArticleWithTemplate.class)
					|| (nextContent.getClass() == ContentMyTagFeed.class))
		{
			// Same choice as previousContentFound, but at slot currentPage + 1 and with false for
			// the article display's flag.
			contentRight = getmPool().obtainFeedDisplay(currentPage + 1);
		}
		else 
		{
			if ((nextContent.getClass() == ContentArticle.class)
						|| (nextContent.getClass() == ContentTagArticle.class))
			{
				contentRight = getmPool().obtainArticleDisplay(currentPage + 1, false);
			}
			else if (nextContent.getClass() == ContentArticleIntersitialAdvert.class)
			{
				contentRight = getmPool().obtainArticleDisplay(currentPage + 1, false);
			}
			else 
			{
				Log.e (TAG, "nextContent is not article or feed!");
				contentRight = null;
			}
		}
	    
		if (contentRight != null) contentRight.loadContent(nextContent);
	}

	/**
	 * Handles every load reported to this loader, in order: a held link event, an image tile, the
	 * current content, the issue, and finally other loads while a feed or tocIndex is current.
	 */
	@Override
	public void onContentLoaded(IContent content)
	{
		readerLibApplication.clearWebHistory = false;
		
		if (content == contentOfLinkWaitingForEnclosingFeedsToTrack)
		{
			// Only issue-article links are held back; every other link type is sent at once by
			// trackEventLinkClick.
			if (linkWaitingToTrack.Type == ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeIssueArticle){
				readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, "Article", contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath());
			}

			contentOfLinkWaitingForEnclosingFeedsToTrack = null;
		}

		
		// A loaded tile is handed to the feed pages by calling ZG.ListTemplate.loadImage with the
		// tile id and a file URI of its local copy; tiles without an id are skipped.
		if (content instanceof ContentImageTile) 
		{
			final ContentImageTile cit = (ContentImageTile) content;
			final String id = cit.tileId;
			if (!TextUtils.isEmpty(id)) 
			{
				String path = cit.getLocalFilePath();
				File file = new File(path);
				Uri data = Uri.fromFile(file);
				final String js = String.format(
						"javascript:ZG.ListTemplate.loadImage('%s', '%s')", id,
						data.toString());

				// The pool call is posted to the UI thread rather than run in this callback.
				runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						getmPool().loadUrlToActiveFeeds(js);
					}
				});
			}
		}
		else if (content == currContent)
		{
			setTitleForCurrentContent();
			if (content.getContentType() == ContentType.issue){
				checkVisibilityButtons(currentIssue, pageToView);
				// When the issue hides its contents page, its first child becomes current; the
				// check below then loads that child.
				if (currentIssue.isHideContentsPage()){
					findContentForHideFlag();
			  }
			}
			
			// For an issue that hides its contents page, only non-issue content is loaded;
			// otherwise the current content is always loaded.
			if (currentIssue.isHideContentsPage()){
				//if currContent is Feed maybe need open Feed View 
				if (currContent.getContentType() != ContentType.issue){
					if (currentIssue.getFirstChild() == currContent){//currContent is the issue's first child
						checkVisibilityButtons(currentIssue, pageToView);
					}
					loadCurrentContent();
				}
			} else {
				loadCurrentContent();
			}
			
		}
		else if (content == currentIssue
				&& (!currentIssue.isHideContentsPage() || currContent instanceof ContentArticle))
		{
			if (currContent instanceof ContentArticle){
				currContent = currentIssue.getIssueDcsm().getContentArticle(currContent.getUrl());
				currContent.getEnclosingSectionFeed();
			}
			currContent.startLoadingWithDisplayTarget(this, false, 3);
		} else if (currContent.getContentType() == ContentType.feed || currContent.getContentType() == ContentType.tocIndex) {
			currContent.startLoadingWithDisplayTarget(this, false, 3);
		}
		
	}

	/**
	 * Shows the current content in the centre display and records its print page before the
	 * neighbours are searched.
	 */
	public void loadCurrentContent() {
		contentCenter.loadContent(currContent);
        findPrintPage(currContent);
        // The neighbours are looked for once: a second load of the same content (after a second
        // Retry) keeps the side displays it already has.
        if (prevContent == null && nextContent == null) {
            mFinder.findAdjacent(currContent);
        }
	}
	
	/**
	 * Sets pageToView and the application's selection for the given content. Articles get their
	 * image page number, or the PDF page number when they have none in an issue with PDF pages on
	 * Lollipop or later with usePDFControlIfCan; feed-like contents get page 0 and become the
	 * selected feed; any other content keeps -1.
	 */
	protected void findPrintPage(Content content)
	{
		pageToView = -1;
        if ((content.getClass() == ContentArticle.class
        	|| content.getClass() == ContentTagArticle.class))
        {
            currentArticle = (ContentArticle)content;
            pageToView = currentIssue.getIssueDcsm()
                .getContentImagePageNumberForArticle(currentArticle);
            if (readerLibApplication.currentSelectedIssue != null)
            {
                if (readerLibApplication.currentSelectedIssue
                    .getIssuePDFPagesArrayWithPaidOnly().size() > 0)
                {
                    if (pageToView == -1)
                    {
                    	if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan){
                    		pageToView = currentIssue.getIssueDcsm().getContentPDFNumberForArticle(currentArticle);
                    	}
                    }
                }
            }
            readerLibApplication.currentSelectedArticle = currentArticle;
        }
        else 
        {
            currentArticle = null;
            readerLibApplication.currentSelectedArticle = null;
            if ((content.getClass() == ContentFeed.class
            	|| content.getClass() == ContentTagFeed.class
            	|| content.getClass() == ContentMyTagFeed.class))
            {
                pageToView = 0;
                readerLibApplication.currentSelectedFeed = content;
            }
        }

        // Every call also publishes the page to the application, including -1 for content without
        // a print page.
        readerLibApplication.currentPage = pageToView;
		
	}
	
	@Override
	protected void onPause()
	{
		// getmPool may run init when no pool exists; the null check covers the modes that create
		// none.
		if (getmPool() != null){
			getmPool().pause();
		}
		if (pdfViewBaseWithoutActivity != null){
			pdfViewBaseWithoutActivity.onPause();
		}
		super.onPause();
	}

	
	/**
	 * Issue-article links are resolved to the target article in its own issue, whose enclosing
	 * contents are loaded up to the root with this as loader, and the event is sent from
	 * onContentLoaded. Other link types are mapped to an event type and value and sent at once
	 * when both are set.
	 */
	public void trackEventLinkClick(ContentArticle.ArticleHtmlLink link)
	{
		linkWaitingToTrack = link;
		contentOfLinkWaitingForEnclosingFeedsToTrack = null;		
		
		switch (linkWaitingToTrack.Type) 
		{
		case ArticleHtmlLinkTypeIssueArticle:
		{
			ContentFeed targetIssueFeed = currentIssue.getDcsm().getContentFeed(link.IssueUrl);
			contentOfLinkWaitingForEnclosingFeedsToTrack = targetIssueFeed.getIssueDcsm().getContentArticle(link.Url);
		}
		default:
		{
			break;
		}
		}
		
		
		if (contentOfLinkWaitingForEnclosingFeedsToTrack != null)
		{
			getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, this);
		}
		else
		{
			String type = null;
			String value = null;
			
			switch (linkWaitingToTrack.Type) 
			{
			case ArticleHtmlLinkTypeHttpBlank:
			{
				type = "Hyperlink";
				value = linkWaitingToTrack.Url;
				break;
			}
			case ArticleHtmlLinkTypeCall:
			{
				type = "Call";
				value = linkWaitingToTrack.Url;
				break;
			}
			case ArticleHtmlLinkTypeEmail:
			{
				type = "Email";
				value = linkWaitingToTrack.Url;
				break;
			}
			case ArticleHtmlLinkTypeGalleryImage:
			{
				type = "Gallery";
				
				// Without a current article the value is an empty string, which is not null, so
				// the gallery event is still sent.
				if (currentArticle != null) {
					value = currentArticle.getGallery().imageNameForURL(linkWaitingToTrack.Url);
				}
				else {
					value = "";
				}
				break;
			}
			case ArticleHtmlLinkTypeIssuePagePreview:
			{
				ContentImagePage page = readerLibApplication.currentSelectedIssue.contentImageForURL(linkWaitingToTrack.Url);
				type = "Print page";
				value = readerLibApplication.currentSelectedIssue.printPagePathWithContent(page);
				break;
			}
			case ArticleHtmlLinkTypeAudio:
			{
				type = "Audio";
				value = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentExternalAudio(link.Url).getTitle();
				break;
			}
			default:
			{
				break;
			}
			}
			
			if (type != null && value != null)
			{
				readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, type, value);
			}
			
		}
		
		
	}
	
	public void trackEventOfType(String type)
	{
		readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, type, "");
	}
	
	public void trackEventExternalLinkClick(String link)
	{
		readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, "Hyperlink", link);
	}
	
	
	ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;
	/**
	 * Created on first use and reused for every later link.
	 */
	private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader() {
		
		if (contentsOnTheWayToRootLoader == null)
		{
			contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
		}
		
		return contentsOnTheWayToRootLoader;
	}
	
	/**
	 * Every touch on the strip's root goes through the TouchHandler built in init.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return touchHandler.onTouchEvent(event);
	}
	
	public void transactionsRestoredWithResponseCode(int responseCode)
    {
            // currently no implementation
    }

	@Override
	public void showBars() {
		getmPool().showBars();
	}
	
	/**
	 * After the superclass changes the fonts, the pool is reconfigured and then given the new font
	 * size.
	 */
	@Override
	protected void changeFonts()
	{
	    super.changeFonts();
	    getmPool().configChange();
	    updateFontSize();
	}
	
	public void updateFontSize()
	{
		getmPool().updateFontSize();
	}
	
}

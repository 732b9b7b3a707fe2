/*
 * Shows a feed's issue covers as a horizontal strip that the user can drag and fling, and snaps a
 * cover to the centre. Init stores the feed and listener. Loading starts only after onLayout has
 * run, and the loaded content reaches SetupItems through onContentLoaded on the UI thread.
 * SetupItems builds one ImageTile per feed item that has a content image and lays their rects out
 * left to right. dispatchDraw posts bitmap loads and unloads to a background handler by distance
 * from the visible area, and draws the fully visible covers with borders. Touch goes to two
 * detectors, whose callbacks move the scroll, start snap animations and fire listener callbacks.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.pageview.ReaderGestureDetector;

import java.util.ArrayList;

/**
 * Acts as the display target for the root feed (onContentLoaded, onDownloadError) and as the load
 * listener for every cover tile (ImageTileLoaded).
 */
public class IssueListView extends ViewGroup implements IDownloadedContentLoader,ImageTile.ImageTileOnLoadedListener,  IOnLowMemoryHandler {

	static final String TAG = IssueListView.class.getSimpleName();
	private Size coverTileSize = new Size();
	/**
	 * Filled by setPageSize. Its height is the target height of every cover in SetupItems, and its
	 * width sizes the shadow in dispatchDraw.
	 */
	private Size coverImageSize = new Size();
	/**
	 * Covers in left-to-right order, one for each feed item that has a content image, so a tile
	 * index can differ from the feed index of the same cover.
	 */
	private ArrayList<ImageTile> issueCoverTiles = new ArrayList<ImageTile>();
	/**
	 * Compared with tile indexes in computeScroll and dispatchDraw, but also used directly as an
	 * index into the feed list in listener calls.
	 */
	private int currentSelectedIssueIndex = 0;
	/**
	 * Tile index of the cover nearest the centre, updated by scrollTo. Fling and tap work from it.
	 */
	private int currentClosestCoverToMiddle = 0;
	/**
	 * Loading starts only when Init has supplied a feed and onLayout has run. This flag stops a
	 * second start until Init clears it.
	 */
	private boolean isContentLoaded = false;
	private boolean isLayoutReady = false;
	private ContentFeed rootFeed;
	private Scroller scroller;
	/**
	 * True between drag begin and drag end, so computeScroll does not report a selection while the
	 * finger is down.
	 */
	private boolean isDragging = false;
	private Paint paintAlpha =new Paint();
	private OnIssueListViewListener listener;
	private Context context;
	private static final int minCoversGap = 14;
	private static final float marginPercent = 0.06f; //percent from width of cover
	private boolean currentOrientationIsPortrait;
	private static final int borderSize = 3;
	/**
	 * Kept in ImageTile.tag while a background load is queued, so dispatchDraw posts at most one
	 * load per tile at a time.
	 */
	private static final int LOADING_BITMAP_IN_BACKGROUND = 999;
	Bitmap shadowBitmap;
	private GestureDetector gestureDetector;
	private ReaderGestureDetector readerGestureDetector;
	
//*** Interface Implementation Start ***
	@Override
	public void onContentLoaded(final IContent content) {
		((Activity)context).runOnUiThread(new Runnable(){
		// The loader may call back from another thread, so the work is posted to the UI thread.
		// Content other than the root feed is ignored.
		public void run(){
			if (content == rootFeed)
				SetupItems(rootFeed.getAtomArrayWithPaidOnly() );
			}	
		});

	}

	@Override
	public void onDownloadError(final IContent content, Exception ex) {

		((ReaderActivityBase)context).onDownloadError(content, ex);
		// The activity hears about the error first. The message is logged only when an exception
		// was passed.
		if (ex != null)
		{
			Log.d(TAG, "Error: " + ex.getMessage());
		}
	}

	@Override
	public void onLowMemory() {
	}
	

//*** Interface Implementation End ***
	
	
//*** Ctor & Base Functions Start	 ***
	
	public IssueListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		currentOrientationIsPortrait = getCurrentOrientationIsPortrait();
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetectorListener());

		// Drag events from this detector scroll the strip, while the platform GestureDetector
		// handles flings and taps.
		readerGestureDetector = new ReaderGestureDetector(new  ReaderGestureDetectorListener() );

	}

	private void setPageSize() {
		//Fixed measurements for each issue in the carousel according to screen ratio (width / height)
		float hardCodedAspectRatio = 0.7553192f;
		
		// Example with view height 1000 and shadows off: height 800, width 800*0.7553 ≈ 604. In a
		// view 800 wide the width cap is 560, so the width becomes 560 and the height becomes
		// 560/0.7553 ≈ 741.
		float newFixHeight = getHeight() * 0.8f;
		if(VarsBase.shadowEnabledInIssueListView){
			// Room for the shadow under the cover is taken from the cover height, so cover and
			// shadow fit together.
			float shadowHeight = getHeight()*VarsBase.percentHeightOfShadowToCover;
			newFixHeight =newFixHeight - shadowHeight;
		}
		float newFixWidth = newFixHeight * hardCodedAspectRatio;
		if(newFixWidth > getWidth() * 0.7f){
			newFixWidth = getWidth() * 0.7f;
			newFixHeight = newFixWidth / hardCodedAspectRatio;
		}
		
		coverImageSize.height = (int)newFixHeight;
		coverImageSize.width = (int)newFixWidth;
	}
	
	private Boolean getCurrentOrientationIsPortrait() {
		// Any orientation other than landscape, including an undefined one, counts as portrait.
		return !(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE); 	
        
	}
	
	private ReaderLibApplicationBase getReaderLibApplication() {
		// Requires the context to be a ReaderActivityBase, or the cast throws.
		return ((ReaderActivityBase)context).readerLibApplication;
	}
	
	//*** Ctor & Base Funcs End ***
	
	
	//*** Scroller Funcs ***

	@Override
	public void computeScroll() {
		// While a snap animation runs, each frame moves the scroll and asks for another frame.
		// Once it ends, the settled position is checked for a new selection.
		if (scroller.computeScrollOffset()) {
			invalidate();
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
		} else if (!isDragging) {
			final int closestCoverIndex = calcClosestCoverIndexToMid();
			// A selection is reported only when every feed item got a tile and the nearest cover
			// sits exactly at the centre (distance 0).
			if (issueCoverTiles.size() > 0 && rootFeed.getAtomArrayWithPaidOnly().size() == issueCoverTiles.size()
					&& getDistanceToMidPositionForIssueAtIndex(closestCoverIndex) == 0) {
				if (currentSelectedIssueIndex != closestCoverIndex){
					
					currentSelectedIssueIndex = closestCoverIndex;
					listener.onSelectedItemChanged(currentSelectedIssueIndex, rootFeed.getAtomArrayWithPaidOnly().get(currentSelectedIssueIndex));
					
					int visibleLeftX =getScrollX();
					int visibleRightX   =visibleLeftX + getWidth();
					
					for (int i = 0; i < issueCoverTiles.size(); ++i) {
						final ImageTile item = issueCoverTiles.get(i);
						if (item.getRect().left > visibleLeftX && item.getRect().left < visibleRightX
								|| item.getRect().right > visibleLeftX && item.getRect().right < visibleRightX)
						{	
						}
					}					
				}
			} 
		}
	}

	@Override
	public void scrollTo(int x, final int y) {
		// Every scroll, whether from a drag or the animation, goes through here, so the
		// highlighted cover is recomputed on each move. The listener hears only about changes to a
		// cover that maps to a feed item.
		super.scrollTo(x, y);
		final int tmpClosestCoverToMiddle = calcClosestCoverIndexToMid();
		final int feedIndex = tmpClosestCoverToMiddle > -1 ? getFeedIndexForTileIndex(tmpClosestCoverToMiddle) : -1;
		if (tmpClosestCoverToMiddle > -1 &&	currentClosestCoverToMiddle != tmpClosestCoverToMiddle && feedIndex > -1) {
			currentClosestCoverToMiddle = tmpClosestCoverToMiddle;
			if (listener != null) listener.onHighlitedItemChanged(feedIndex,rootFeed.getAtomArrayWithPaidOnly().get(feedIndex)); 
		}
	}

	/**
	 * Counts only feed items with a content image. Example: for items [image, none, image], tile 1
	 * maps to feed index 2, because the item without an image never advances the counter. Returns
	 * -1 if no item matches.
	 */
	private int getFeedIndexForTileIndex(int tileIndex) {
		final ArrayList<IContent> items = rootFeed.getAtomArrayWithPaidOnly();
		int tile = -1;
		for (int i = 0; i < items.size(); ++i) {
			// The && short-circuit makes the counter advance only for items that have an image.
			if (((ContentFeed)items.get(i)).getContentImage() != null && ++tile == tileIndex)
				return i;
		}
		return -1;
	}
	
	//*** End Scroller Funcs ***
	

	private void InitContent() {
		
		if (!isContentLoaded && rootFeed != null && isLayoutReady) {
			isContentLoaded = true;
			// Passes this view as the display target. The result comes back through
			// onContentLoaded or onDownloadError.
			rootFeed.startLoadingWithDisplayTarget(this, false,0);
			} 
	}
	
	/**
	 * No child views are placed. A layout pass only signals that the view size is known, which
	 * setPageSize and SetupItems need.
	 */
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		isLayoutReady = true;
		InitContent();
	}
	

	//Update ItemsRect and start loading bitmaps
	public void SetupItems(ArrayList<IContent> contentItems) {
		 setPageSize();// setting new pages sizes according to current screen size
		 
		 issueCoverTiles.clear();
		 
		 
		 // The view height, used to centre each cover vertically.
		 int topmostY = getHeight();
		 float coverWidth = 0; 
		 int marginBetweenCovers = 0;
		 
		 //calculate distance between covers 

		 if (contentItems.size() > 0) {

			 ContentFeed V = (ContentFeed)contentItems.get(0); 
  			 // The gap between covers comes from the first item's aspect ratio alone. Example:
  			 // cover height 741 and ratio 1.3 give width 570, and the margin is (int)(570*0.06)+6
  			 // = 40, which is above the 14 px minimum.
  			 float coverAspectRatio = ((float) V.getImageHeight() / (float) V.getImageWidth());
			 coverWidth = ((float) coverImageSize.height) / coverAspectRatio;
			 
			 int fixedMargin =  (int)(coverWidth*marginPercent) + 2*borderSize  ;
			 marginBetweenCovers = fixedMargin;
				 
			 //make sure each cover has a minimal gap between them
			 if (marginBetweenCovers < minCoversGap)
				 marginBetweenCovers = minCoversGap;

		 }
		 else
			 marginBetweenCovers = minCoversGap;
		 
		 // The first cover starts one margin in from the left edge.
		 int x = marginBetweenCovers;	
		// create new set of items
		 for (int i = 0; i < contentItems.size(); ++i) {
			ContentFeed V = (ContentFeed)contentItems.get(i); 
			float coverAspectRatio = ((float) V.getImageHeight() / (float) V.getImageWidth());
			ContentImage img = (ContentImage)V.getContentImage();
			
			if(img!=null){
			// The tile is requested at the portrait display width, with 0 as the height.
			ContentImageTile ct = img.getContentImageTileSize(new Size(ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().width, 0));

			Rect rect = new Rect();	
			int imageCoverHeight = coverImageSize.height;
			int imageCoverWidth = (int)(((float)imageCoverHeight) / coverAspectRatio);
			
			float scale = 1.0f;
			
			if (imageCoverWidth > getWidth())  
			{
				// Covers wider than the view shrink to leave 20 px. Example: view 500 wide and
				// cover 600 wide gives scale 480/600 = 0.8. The compound assignments below cast
				// the result back to int.
				scale = (float)(getWidth() - 20) / (float)imageCoverWidth;
			}
			imageCoverHeight *= scale;				
			imageCoverWidth *= scale;
			
			
			rect.left = x;
			rect.top = (topmostY - imageCoverHeight)/2;
			rect.right = rect.left + imageCoverWidth;
			rect.bottom = rect.top + imageCoverHeight;
			
			x += imageCoverWidth + marginBetweenCovers;
			
			// The tile keeps the feed index i. Only covers already on screen (distance 0) load
			// their bitmap together with the content, and the rest are loaded later by
			// dispatchDraw.
			final ImageTile item = new ImageTile(ct, rect, i,this, this);
			issueCoverTiles.add(item);
			int d = getDistanceToVisibleAreaForIssueCoverAtIndex(item);
			item.setLoadBitmapWithContent(d == 0);
			item.getTile().startLoadingWithDisplayTarget(item, false,0);
			}
		}

		if (issueCoverTiles.size() > currentSelectedIssueIndex) {
			// Duration 0 moves to the selected cover at once, without animation.
			snapToCoverAtIndex(currentSelectedIssueIndex, 0);

			if (listener != null) {
				try{
					// currentClosestCoverToMiddle can still hold a value from an earlier layout. A
					// lookup that returns -1 makes get throw, and that exception is caught here.
					final int highlightedFeedIndex = getFeedIndexForTileIndex(currentClosestCoverToMiddle);
					listener.onHighlitedItemChanged(highlightedFeedIndex, rootFeed.getAtomArrayWithPaidOnly().get(highlightedFeedIndex));
					listener.onSelectedItemChanged(currentSelectedIssueIndex, rootFeed.getAtomArrayWithPaidOnly().get(currentSelectedIssueIndex));
				}catch(IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
				}
		}

		// postInvalidate asks for a redraw and can be called from any thread.
		postInvalidate();
	}


	/**
	 * Positive when the cover is right of its centred position, and 0 for an index out of range.
	 * Example: width 1000, cover 570 wide, idealX 215. With left 800 and scrollX 0 the result is
	 * 585, and scrolling by 585 centres the cover.
	 */
	private int getDistanceToMidPositionForIssueAtIndex(int index) {
		int distance = 0;
		if (index >= 0 && index < issueCoverTiles.size()) {
			final int idealX = (getWidth() - issueCoverTiles.get(index).getRect().width()) / 2;
			distance = issueCoverTiles.get(index).getRect().left - getScrollX() - idealX;
		}
		return distance;
	}
	
	private boolean isCoverIssueInVisibleArea(ImageTile coverImageTile)
	{
		final int visibleLeftX =getScrollX();
		final int visibleRightX   =visibleLeftX + getWidth();
		if (coverImageTile.getRect().left > visibleLeftX && coverImageTile.getRect().left < visibleRightX
				|| coverImageTile.getRect().right > visibleLeftX && coverImageTile.getRect().right < visibleRightX)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns 0 when either edge of the cover lies inside the visible range (edges included).
	 * Otherwise it returns the gap in pixels to the view. Example: scrollX 0, width 1000, cover
	 * left 1200 gives 200.
	 */
	private int getDistanceToVisibleAreaForIssueCoverAtIndex(ImageTile coverImageTile) {
		int distance = 0;
		
		int visibleLeftX =getScrollX();
		int visibleRightX   =visibleLeftX + getWidth();
				
		boolean isVisible = false;
		if (coverImageTile.getRect().left >= visibleLeftX && coverImageTile.getRect().left <= visibleRightX
				|| coverImageTile.getRect().right >= visibleLeftX && coverImageTile.getRect().right <= visibleRightX
				)
			isVisible = true;
		
		if (!isVisible)
		{
			if (coverImageTile.getRect().right < visibleLeftX)
			{
				distance = visibleLeftX - coverImageTile.getRect().right;				
			}
			else
			{
				distance = coverImageTile.getRect().left - visibleRightX;				
			}
		}		
		return distance;
	}
	
	
	// Drawing and loading bitmaps
	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		// Alpha is reset on each frame, so covers and shadow draw fully opaque.
		paintAlpha.setAlpha(255);

		for (int i = 0; i < issueCoverTiles.size(); ++i) {
			final ImageTile item = issueCoverTiles.get(i);
			
			int d = getDistanceToVisibleAreaForIssueCoverAtIndex(item);

			//If item is close to on screen - need to pre-download. Distance shall be less than the width of the cover and not the length of view
			if (item != null && item.tag != LOADING_BITMAP_IN_BACKGROUND &&  item.IsContentLoaded() && !item.IsBitmapLoaded() && d < item.getRect().width() ) {  
				// The tag is set before posting, so later frames skip this tile until the runnable
				// clears it once the load is done.
				item.tag = LOADING_BITMAP_IN_BACKGROUND;
				ReaderLibApplicationBase.getInstance().preDownloadThreadHandler.post(new Runnable(){
					public void run(){
						if (!item.IsBitmapLoaded()) {
							item.loadBitmap();
						}
						item.tag = 0;
					}
				});
			}
			
			//If item is far from on screen - need to pre-unload
			if(item != null && item.IsBitmapLoaded() && d > item.getRect().width() * 1.5)
			{
				ReaderLibApplicationBase.getInstance().preDownloadThreadHandler.post(new Runnable(){
					public void run(){
						if (item.IsBitmapLoaded()) {
							item.unloadBitmap();
						}
					}
				});				
			}
		
			// Only covers touching the visible range (distance 0) that have a loaded bitmap are
			// drawn.
			if(item!=null&&d==0&&item.IsBitmapLoaded()){
				
				//Border color
				Paint borderPaint = new Paint();
				if(currentSelectedIssueIndex == i) {
					borderPaint.setColor(getResources().getColor(R.color.selectIssueSwipe_SelectedCover));
				} else { 
					borderPaint.setColor(getResources().getColor(R.color.selectIssueSwipe_UnselectedCover));
				}
				
				
				//shadow
				if (VarsBase.shadowEnabledInIssueListView){
					//Shadows start right where border of issue covers end
					int coverOffset=(int)((VarsBase.percentWidthShadowToCover-1)/2*coverImageSize.width);
					int shadowBottom =item.getRect().bottom;
					// The shadow's lower edge comes from scaling the rect's bottom coordinate by 1
					// plus the height percentage.
					int shadowTop =  (int)(item.getRect().bottom*(1+VarsBase.percentHeightOfShadowToCover));
			        canvas.drawBitmap(shadowBitmap, null, new Rect(item.getRect().left-coverOffset, shadowBottom, item.getRect().right+coverOffset, shadowTop), paintAlpha);
				}
		        
		      //border left
				canvas.drawRect( item.getRect().left-borderSize ,
						         item.getRect().top-borderSize ,
						         item.getRect().left ,
						         item.getRect().bottom+borderSize, 
						         borderPaint);
				//border top
				canvas.drawRect( item.getRect().left,
						         item.getRect().top-borderSize ,
						         item.getRect().right +borderSize ,
						         item.getRect().top, 
						         borderPaint);
				//border bottom
				canvas.drawRect( item.getRect().left ,
						         item.getRect().bottom ,
						         item.getRect().right +borderSize ,
						         item.getRect().bottom+borderSize, 
						         borderPaint);
				//border right
				canvas.drawRect( item.getRect().right ,
				                 item.getRect().top  ,
				                 item.getRect().right +borderSize,
				                 item.getRect().bottom+borderSize, 
				                 borderPaint);
				
				
				//draws the actual bitmap
				Bitmap bm = item.getBitmap();
				if (bm != null)
				{
					// The bitmap is stretched into the cover rect, inside the border strips drawn
					// above.
					canvas.drawBitmap(bm, null, item.getRect(), paintAlpha);
				}
			}
		}
	}

	
	//*** Touch Helper Functions Start ***
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Both detectors see every event, and returning true consumes all touches here.
		readerGestureDetector.onTouch(event);
		
		gestureDetector.onTouchEvent(event);
		
		return true;
	}

	//*** Touch Helper Functions End ***
	
	private int calcClosestCoverIndexToMid() {
		// Returns -1 when there are no tiles. Ties keep the lower index, because the comparison is
		// strict.
		int closestIndex = -1;
		int minDistanceToMiddle = Integer.MAX_VALUE;

		for (int i = 0; i < issueCoverTiles.size(); ++i) {
			final int distanceTmp = getDistanceToMidPositionForIssueAtIndex(i);
			if (Math.abs(distanceTmp) < Math.abs(minDistanceToMiddle)) {
				minDistanceToMiddle = distanceTmp;
				closestIndex = i;
			}
		}
		return closestIndex;
	}

	private void snapToCoverAtIndex(final int index) {
		// -1 makes the duration come from the distance.
		snapToCoverAtIndex(index, -1);
	}

	private void snapToCoverAtIndex(final int index, int scrollWithAnimationInMs) {
		final int distanceToScroll = getDistanceToMidPositionForIssueAtIndex(index);

		if (scrollWithAnimationInMs < 0) {
			// Three ms per pixel with a 400 ms floor. Example: 300 px takes 900 ms, while 100 px
			// would be 300 ms and is raised to 400.
			scrollWithAnimationInMs = Math.abs(distanceToScroll * 3);
			if (scrollWithAnimationInMs < 400) {
				scrollWithAnimationInMs = 400;
			}
		}

		// startScroll takes a relative dx. computeScroll then advances the position frame by
		// frame.
		scroller.startScroll(getScrollX(), 0, distanceToScroll, 0, scrollWithAnimationInMs);
	}

	private void snapToClosestCover() {
		final int closestIndex = calcClosestCoverIndexToMid();
		snapToCoverAtIndex(closestIndex);
	}

	public void Init(ContentFeed rootFeed, int currentSelectedIssueIndex, OnIssueListViewListener listener, Size coverTileSize) {
	
		
		// reset content loaded field - needed for content refresh
		isContentLoaded = false;

		this.currentSelectedIssueIndex = currentSelectedIssueIndex;

		this.rootFeed = rootFeed;
		this.listener = listener;
		this.coverTileSize = coverTileSize;
		
		//Shadow static bitmap
		if(VarsBase.shadowEnabledInIssueListView){
			// The two-argument getDrawable with a theme exists from API 21, so older devices use
			// the one-argument form.
			if (Build.VERSION.SDK_INT >= 21){
				Drawable d = getResources().getDrawable(R.drawable.selected_issue_shadow, null);
				shadowBitmap = ((BitmapDrawable) d).getBitmap();
			}
			else{
				Drawable d = getResources().getDrawable(R.drawable.selected_issue_shadow);
				shadowBitmap = ((BitmapDrawable) d).getBitmap();
			}
		}
		
		// Start loading if layout is ready
		InitContent();
	}

	

	/**
	 * Only flings and single taps act here. Drags are handled by ReaderGestureDetectorListener.
	 */
	private class GestureDetectorListener	implements android.view.GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(final MotionEvent arg0, final MotionEvent arg1, final float velocityX, final float velocityY) {
			// A negative velocity (finger moving left) targets the next cover to the right,
			// index+1.
			final int directionOfVelocity = velocityX < 0 ? 1 : -1;
			int closestItemToFlingIndex =  currentClosestCoverToMiddle + directionOfVelocity;
						
			final int posDistanceFromMid = getDistanceToMidPositionForIssueAtIndex(currentClosestCoverToMiddle);
			
			// The fling snaps to the neighbour only when the highlighted cover's offset from
			// centre has the same sign as the velocity and the target index exists.
			if (Math.signum(posDistanceFromMid) == Math.signum(velocityX)
					&& closestItemToFlingIndex >= 0	&& closestItemToFlingIndex < issueCoverTiles.size()) {
				snapToCoverAtIndex(closestItemToFlingIndex);
			}
			return true;
		}

		@Override
		public void onLongPress(final MotionEvent e) {

		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

			return false;
		}

		@Override
		public void onShowPress(final MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			if (currentSelectedIssueIndex < issueCoverTiles.size())
			{
				final ImageTile item = issueCoverTiles.get(currentSelectedIssueIndex);
				// Adds the scroller's current X to turn the touch x into content coordinates
				// before the hit test on the selected cover.
				int x = scroller.getCurrX() + (int) e.getX() ;
				if (item.getRect().contains(x, (int) e.getY())  && listener != null) {
					try{
						// The index reported comes from the highlighted cover, not from the
						// selected index used for the hit test.
						final int clickedFeedIndex = getFeedIndexForTileIndex(currentClosestCoverToMiddle);
						listener.onSelectedItemClicked(clickedFeedIndex, rootFeed.getAtomArrayWithPaidOnly().get(clickedFeedIndex));
					}catch(IndexOutOfBoundsException ex)
					{
						ex.printStackTrace();
					}
				}
			}
			return true;
		}


	}

	private class ReaderGestureDetectorListener implements ReaderGestureDetector.OnReaderGestureDetectorListener {

		private int scrollOnBegin;
		
		@Override
		public void onDragBegin(float startX, float startY) {

			isDragging = true;
			scrollOnBegin = getScrollX();
			// Stops any snap in progress so the drag continues from the current position.
			scroller.abortAnimation();
		}

		@Override
		public void onDrag(float x, float y) {
			// Treats x as the finger's offset since drag begin. Moving the finger 50 px right
			// lowers the scroll by 50, so the covers follow the finger.
			int scrollToX = scrollOnBegin + (int) -x;
			scrollTo(scrollToX, 0);
		}

		@Override
		public void onDragEnd(float x, float y) {
			isDragging = false;
			// When the finger lifts, the strip animates to the nearest cover. computeScroll then
			// reports the selection once it settles.
			snapToClosestCover();
		}

		@Override
		public void onTouchEventHandled() {
			invalidate();
		}

		@Override
		public void onZoomBegin() {
		}

		@Override
		public void onZoom(float scaleX, float scaleY, float focusX, float focusY) {
		}

		@Override
		public void onZoomEnd(float x, float y) {
		}

		@Override
		public void onTouchUp(float x, float y) {
		}

		@Override
		public void onSingleTapConfirmed(float x, float y) {
		}
	}

	
	/**
	 * Selected means settled at the centre, highlighted means nearest the centre during movement,
	 * and clicked means a tap on the selected cover.
	 */
	public interface OnIssueListViewListener {
		void onSelectedItemChanged(final int index,final IContent item);

		void onHighlitedItemChanged(final int index,final IContent item);

		void onSelectedItemClicked(final int index,final IContent item);
	}

	
	@Override
	public void ImageTileLoaded(ImageTile imageTile, boolean b, Exception e) {

		if (b) {
			// Locks the tile because the background handler loads and unloads its bitmap at the
			// same time.
			synchronized (imageTile) {
				// Resize the bitmap to the size of the cover rect.
				
				if (imageTile.getBitmap() != null && imageTile.getBitmap().getWidth() != imageTile.getRect().width())
				{
					try 
					{
						// The bitmap is rescaled to the cover rect once. If scaling fails,
						// including out of memory, a white bitmap is shown instead.
						Bitmap bmp = Bitmap.createScaledBitmap(imageTile.getBitmap(), imageTile.getRect().width(), imageTile.getRect().height(), true);
						imageTile.setBitmap(bmp);
					}
					catch (OutOfMemoryError ex)
					{
						// An out-of-memory error while scaling falls back to the white bitmap.
						imageTile.loadEmptyWhiteBitmap();
					}
					catch (Exception ex)
					{
						imageTile.loadEmptyWhiteBitmap();
					}
				}
				
			} // synchronized (imageTile)
			postInvalidate();

		}
		else {
			// if the bitmap  was not loaded (b is false),  load the empty bitmap 
			imageTile.loadEmptyWhiteBitmap();

			((ReaderActivityBase)context).onDownloadError(imageTile.getTile(), e);			
		}
	}

	public void releaseResources() {

		synchronized (issueCoverTiles) {
			ImageTile imageTile;
			// Walks backwards so that removing tiles does not shift the ones not yet visited. The
			// list ends empty.
			for (int i = issueCoverTiles.size() -1; i >=0; --i) {
				imageTile = (ImageTile)issueCoverTiles.get(i);
				imageTile.recycle();
				issueCoverTiles.remove(imageTile);
			}
		}
	}
}

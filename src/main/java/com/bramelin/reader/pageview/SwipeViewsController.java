/*
 * Turns horizontal flings into moves to the previous or next item of a tree of feeds, issues and
 * articles. findNextPrevContent starts the search by picking the feed to look in and starting its
 * asynchronous load, with the activity as loader. checkContent compares the branch it receives
 * with the feeds under search. It then either settles prevContent or nextContent, or climbs to an
 * enclosing feed or descends into a child feed and starts loading that one. On a fling,
 * switchToPrevContent or switchToNextContent reads those results, rewrites the application's
 * current article and feed selection and starts the matching activity. The application's
 * switchActivity value of 1 or -1 marks a swipe made before a neighbour was known, so that
 * checkContent writes the found item straight into the selection instead.
 */
package com.bramelin.reader.pageview;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;

/**
 * Holds the search state for both directions at once, so one loaded feed can resolve the previous
 * and the next neighbour in the same checkContent call.
 */
public class SwipeViewsController{

	private ReaderActivityBase activityBase;
	/**
	 * Resolved neighbours; each stays null until the search for its direction settles, and a null
	 * makes the switch methods reopen the article view with switchActivity set.
	 */
	public IContent prevContent;
	public IContent nextContent;

	/**
	 * Item whose predecessor is sought, and the feed whose available items are scanned for it.
	 */
	public IContent currentObjectLookingForPrevious;
	public ContentFeed feedLookingForPrevious;
	/**
	 * Feed being descended into to find its last available item, used when the predecessor is
	 * itself a feed.
	 */
	public ContentFeed containingFeedLookingForPrevious;

	/**
	 * Item whose successor is sought, and the feed scanned for it; the item climbs to the
	 * enclosing feed when it is the last one.
	 */
	public IContent currentObjectLookingForNext;
	public ContentFeed feedLookingForNext;
	public ContentFeed containingFeedLookingForNext;

	/**
	 * Only fires for touch events that are passed to its onTouchEvent.
	 */
	public GestureDetector mGestureDetector;

	public SwipeViewsController(ReaderActivityBase activityBase) {
		super();
		this.activityBase = activityBase;
		// The listener is an inner class, so its fling handler reaches this controller's switch
		// methods through SwipeViewsController.this.
		mGestureDetector = new GestureDetector (activityBase, new SideSwipeGestureDetectorListener());
	}

	/**
	 * Returns true when this branch step is done, either settled or with a new load started, and
	 * false when the result was written directly into the application's selection because a swipe
	 * (switchActivity 1 or -1) was already waiting. The next and previous checks are not
	 * exclusive, so a feed that is the search target in both directions is handled twice.
	 */
	public boolean checkContent(IContent branch){

		boolean branchFinished = false;

		if(branch == feedLookingForNext){

			// indexOf gives -1 when the item is not among the available ones; with an empty list,
			// -1 equals size-1 and counts as the last-item case.
			int indexOfNext = feedLookingForNext.getAtomArray_AvailableOnly().indexOf(currentObjectLookingForNext) ;
			if(indexOfNext == feedLookingForNext.getAtomArray_AvailableOnly().size()-1){

				// An issue is treated as a boundary: after its last item the issue itself becomes
				// the next content rather than climbing further.
				if(feedLookingForNext.getContentType() == ContentType.issue){
					if(activityBase.readerLibApplication.switchActivity == 1){
						activityBase.readerLibApplication.currentSelectedArticle= null;
						activityBase.readerLibApplication.currentSelectedFeed = feedLookingForNext;
						return false;
					} else{
						nextContent = feedLookingForNext;
						feedLookingForNext = null;
						branchFinished = true;
					}
				} else {
					// Climbs one level: the finished feed becomes the item whose successor is
					// sought in its own enclosing feed, and a null enclosing feed ends the next
					// search with nextContent still unset.
					currentObjectLookingForNext = feedLookingForNext;
					feedLookingForNext = feedLookingForNext.getEnclosingSectionFeed();
					if(feedLookingForNext != null){
						feedLookingForNext.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3);
					}
					branchFinished = true;
				}
			} else{
				// A swipe already waited for this result, so the successor goes straight into the
				// selection. nextContent is then cleared so a stale value is not reused.
				if(activityBase.readerLibApplication.switchActivity == 1){
					nextContent = (IContent) feedLookingForNext.getAtomArray_AvailableOnly().get(indexOfNext+1);
					if(nextContent.getContentType() == ContentType.feed){
						activityBase.readerLibApplication.currentSelectedArticle= null;
						activityBase.readerLibApplication.currentSelectedFeed = nextContent;
					}else {
						activityBase.readerLibApplication.currentSelectedArticle= (ContentArticle) nextContent;
					}
					nextContent = null;
					return false;
				}
				// Example: current item at index 2 of five available items gives the item at index
				// 3.
				nextContent = (IContent) feedLookingForNext.getAtomArray_AvailableOnly().get(indexOfNext+1);
				feedLookingForNext = null;
				branchFinished = true;
			}
		} 

		// A first item has the feed itself as predecessor, so swiping back from the first article
		// of a feed shows the feed.
		if(branch == feedLookingForPrevious){
			int indexOfPrev = feedLookingForPrevious.getAtomArray_AvailableOnly().indexOf(currentObjectLookingForPrevious);
			if(indexOfPrev == 0){
				if(activityBase.readerLibApplication.switchActivity == -1){
					activityBase.readerLibApplication.currentSelectedArticle= null;
					activityBase.readerLibApplication.currentSelectedFeed = feedLookingForPrevious;
					return false;
				}else{
					prevContent = feedLookingForPrevious;}
			}else{
				// Only true for indexOfPrev of at least 1, since the size test always holds then;
				// an index of -1 skips to the reset below and leaves prevContent unchanged.
				if(feedLookingForPrevious.getAtomArray_AvailableOnly().size() > indexOfPrev-1 && indexOfPrev-1 >= 0){
					IContent x = (IContent) feedLookingForPrevious.getAtomArray_AvailableOnly().get(indexOfPrev-1);
					if(x.getContentType() == ContentType.article || x.getContentType() == ContentType.interstitialAdvert){
						if(activityBase.readerLibApplication.switchActivity == -1){
							activityBase.readerLibApplication.currentSelectedArticle = (ContentArticle) x;
							return false;
						}
						prevContent = x;
					}else{
						// The preceding sibling is a feed, so its last item is the real
						// predecessor; returning true here keeps feedLookingForPrevious set until
						// that child load is handled.
						containingFeedLookingForPrevious = (ContentFeed)x;
						containingFeedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3);
						return true;
					}
				}
			}
			// Ends the previous search in this feed so a later load of the same feed does not
			// resolve it again.
			feedLookingForPrevious = null;
			containingFeedLookingForPrevious = null;
			branchFinished = true;

		}else if (branch == containingFeedLookingForPrevious){

			// Reached for the feed being descended into, or, from loadPrevContent, for a top-level
			// current feed itself.
			if(containingFeedLookingForPrevious.getAtomArray_AvailableOnly().size() == 0){
				if(activityBase.readerLibApplication.switchActivity == -1){
					activityBase.readerLibApplication.currentSelectedArticle= null;
					activityBase.readerLibApplication.currentSelectedFeed = containingFeedLookingForPrevious;
					branchFinished = false;
				}else{
					prevContent = containingFeedLookingForPrevious; // Feed has no contents, so show the feed itself.
					branchFinished = true;
				}
			}else{

				// Takes the last available item. For example, sibling B whose last child is feed
				// C, whose last child is article A, loads B, then C, and ends with prevContent =
				// A.
				IContent x = (IContent) containingFeedLookingForPrevious.getAtomArray_AvailableOnly().get(containingFeedLookingForPrevious.getAtomArray_AvailableOnly().size()-1);
				if(x.getContentType() == ContentType.article || x.getContentType() == ContentType.interstitialAdvert){
					if(activityBase.readerLibApplication.switchActivity == -1){
						activityBase.readerLibApplication.currentSelectedArticle = (ContentArticle) x;
						branchFinished = false;
					}else{
						prevContent = x; // Select last item of the last visited feed's contents
						feedLookingForPrevious = null;
						containingFeedLookingForPrevious = null;
						branchFinished = true;
					}
				} else {
					// Descends one more level; this branch reports finished even though
					// prevContent is still unset until the new load is checked.
					containingFeedLookingForPrevious = (ContentFeed)x; // This last visited feed was a feed which will have contents.
					containingFeedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3); // Go into deeper.
					branchFinished = true;
				}
			}

		}


		return branchFinished;
	}

	/**
	 * Both loads may complete later; prevContent and nextContent are only valid after checkContent
	 * has processed them.
	 */
	public void findNextPrevContent(){

		loadPrevContent();
		loadNextContent();

	}

	/**
	 * Does nothing unless a feed or issue is selected. Within that case the selected article takes
	 * priority over the feed, and the feed over the issue.
	 */
	public void loadPrevContent(){
		if(activityBase.readerLibApplication.currentSelectedFeed != null || activityBase.readerLibApplication.currentSelectedIssue != null){
			IContent currentContent;
			if(activityBase.readerLibApplication.currentSelectedArticle != null){
				currentContent = activityBase.readerLibApplication.currentSelectedArticle;
			} else if(activityBase.readerLibApplication.currentSelectedFeed != null){
				currentContent = activityBase.readerLibApplication.currentSelectedFeed;
			} else {
				currentContent = activityBase.readerLibApplication.currentSelectedIssue;
			}

			// Searching the parent is skipped when the parent is the root feed, so top-level items
			// never step sideways to a sibling at root level.
			ContentFeed parentFeed = (ContentFeed)currentContent.getEnclosingSectionFeed();
			if(parentFeed != null && parentFeed.getContentType() != ContentType.rootfeed){
				currentObjectLookingForPrevious = currentContent;
				feedLookingForPrevious = parentFeed;
				feedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false,3);
			}else { // The current content has no parent feed or sits directly below the root feed.
				// Without a usable parent, the current content is loaded as the feed to descend
				// into, so its own last item becomes the predecessor.
				feedLookingForPrevious = null;
				containingFeedLookingForPrevious = (ContentFeed)currentContent;
				containingFeedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false,3);
			}
		}
	}

	public void loadNextContent(){
		// Only articles and interstitial adverts search their enclosing feed; for a selected feed
		// or issue the next item is its own first child.
		if(activityBase.readerLibApplication.currentSelectedArticle != null
				&& (activityBase.readerLibApplication.currentSelectedArticle.getContentType() == ContentType.article
				|| activityBase.readerLibApplication.currentSelectedArticle.getContentType() == ContentType.interstitialAdvert)){
			currentObjectLookingForNext = activityBase.readerLibApplication.currentSelectedArticle;
			feedLookingForNext = ((ContentArticle)currentObjectLookingForNext).getEnclosingSectionFeed();
			feedLookingForNext.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false,3);
		} else if(activityBase.readerLibApplication.currentSelectedFeed != null){
			loadFirstContentFeedElementAsNext(activityBase.readerLibApplication.currentSelectedFeed);

		} else if(activityBase.readerLibApplication.currentSelectedIssue != null){
			loadFirstContentFeedElementAsNext(activityBase.readerLibApplication.currentSelectedIssue);
		}
	}

	/**
	 * Works synchronously on already available items; anything that is not a ContentFeed is
	 * ignored.
	 */
	protected void loadFirstContentFeedElementAsNext(IContent aFeedIssueContent){
		if(aFeedIssueContent instanceof ContentFeed){
			ContentFeed f = (ContentFeed) aFeedIssueContent;
			// An empty or null item list leaves nextContent as it was.
			if(f.getAtomArray_AvailableOnly()!= null && f.getAtomArray_AvailableOnly().size() > 0){
				IContent x = (IContent)f.getAtomArray_AvailableOnly().get(0);
				nextContent = x;
			}
			// Clears the next search state so a later checkContent does not overwrite the first
			// child found here.
			feedLookingForNext = null;
			containingFeedLookingForNext = null;
		}
	}

	/**
	 * Returns true when an activity was started and the current one finished. Returns false only
	 * for a prevContent of some other content type.
	 */
	public Boolean switchToPrevContent() {
		Intent intent = new Intent();
		boolean finished = false;
		// No predecessor known yet: the article view is reopened with switchActivity -1, so a
		// later checkContent writes the predecessor into the selection.
		if(this.prevContent == null){
			finished = true;
			intent.setClass(this.activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
			this.activityBase.readerLibApplication.switchActivity = -1;

		}else if(this.prevContent.getContentType()==ContentType.article || this.prevContent.getContentType() == ContentType.interstitialAdvert){
			this.activityBase.readerLibApplication.switchActivity = 0;
			this.activityBase.readerLibApplication.currentSelectedArticle =  (ContentArticle)this.prevContent;
			intent.setClass(this.activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
			finished=true;
		} else if(this.prevContent.getContentType() == ContentType.feed || this.prevContent.getContentType() == ContentType.rootfeed || this.prevContent.getContentType() == ContentType.issue){

			// Resets switchActivity to 0 so the next checkContent stores neighbours normally
			// instead of selecting them.
			this.activityBase.readerLibApplication.switchActivity = 0;
			this.activityBase.readerLibApplication.currentSelectedArticle =null;
			this.activityBase.readerLibApplication.currentSelectedFeed = this.prevContent;
			intent.setClass(this.activityBase, activityBase.readerLibApplication.getArticleListClass());
			finished=true;
		}
		Boolean returnVal = false;
		if(finished){
			// The target opens at its last page, since the user is moving backwards.
			intent.putExtra("showLastPage", true);
			this.activityBase.startActivity(intent);
			this.activityBase.overridePendingTransition(R.anim.slide_prev_enter, R.anim.slide_prev_exit);
			this.activityBase.finish();

			returnVal = true;
		} else {
			returnVal = false;
		}

		return returnVal;

	}	

	/**
	 * Returns true when an activity or the upsell was started, false when no switch applies. The
	 * selection is copied into locals first so it can be replaced either at once or only when the
	 * upsell opens its target.
	 */
	public Boolean switchToNextContent() {

		Intent intent = new Intent();
		boolean finished=false;
		ContentArticle new_currentSelectedArticle = this.activityBase.readerLibApplication.currentSelectedArticle;
		IContent new_currentSelectedFeed = this.activityBase.readerLibApplication.currentSelectedFeed;

		// Same priority as in loadPrevContent: article, then feed, then issue.
		IContent currentSelected;
		if(this.activityBase.readerLibApplication.currentSelectedArticle != null){
			currentSelected = this.activityBase.readerLibApplication.currentSelectedArticle;
		} else if(this.activityBase.readerLibApplication.currentSelectedFeed != null){
			currentSelected = this.activityBase.readerLibApplication.currentSelectedFeed;
		} else {
			currentSelected = this.activityBase.readerLibApplication.currentSelectedIssue;
		}


		// With no successor known, only the article view reopens itself with switchActivity 1;
		// other activities return false.
		if(this.nextContent == null){

			if(this.activityBase.getClass().equals(this.activityBase.readerLibApplication.getArticleWebViewClass())){
				finished = true;
				intent.setClass(this.activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
				this.activityBase.readerLibApplication.switchActivity = 1;
			}


		} else if(this.nextContent.getContentType()==ContentType.article|| this.nextContent.getContentType() == ContentType.interstitialAdvert){
			new_currentSelectedArticle =  (ContentArticle)this.nextContent;
			intent.setClass(this.activityBase, this.activityBase.readerLibApplication.getArticleWebViewClass());
			finished=true;
		} else if(this.activityBase.readerLibApplication.currentSelectedFeed != null && (this.activityBase.readerLibApplication.currentSelectedFeed.getContentType() == ContentType.feed || this.activityBase.readerLibApplication.currentSelectedFeed.getContentType() == ContentType.issue)){
			// A feed-type successor is only followed from a selected feed or issue; from an
			// article a non-article nextContent returns false.
			if(this.nextContent.getContentType() == ContentType.feed || this.nextContent.getContentType() == ContentType.rootfeed || this.nextContent.getContentType() == ContentType.issue){

				new_currentSelectedArticle =null;
				new_currentSelectedFeed = this.nextContent;
				intent.setClass(this.activityBase, activityBase.readerLibApplication.getArticleListClass());
				finished=true;
			}
		} else if(this.activityBase.readerLibApplication.currentSelectedIssue != null){
			if(this.nextContent.getContentType() == ContentType.feed || this.nextContent.getContentType() == ContentType.rootfeed || this.nextContent.getContentType() == ContentType.issue){

				new_currentSelectedArticle =null;
				new_currentSelectedFeed = this.nextContent;
				intent.setClass(this.activityBase, activityBase.readerLibApplication.getArticleListClass());
				finished=true;
			}
		}
		// Every path through the finished branch sets this to true, and the other branch sets it
		// to false.
		Boolean returnVal = null;
		if(finished){
			boolean justLinked = false;
			if(currentSelected != null){ // If the current article is the last available one in a feed with locked items, show the upsell first.

				if((currentSelected.getContentType() == ContentType.article || currentSelected.getContentType() == ContentType.interstitialAdvert)){
					// Anonymous classes may capture only effectively final locals, and the new_
					// variables are reassigned above, so final copies are taken for the listener.
					IContent f_new_currentSelectedFeed = new_currentSelectedFeed;
					ContentArticle f_new_currentSelectedArticle = new_currentSelectedArticle;

					ContentFeed parentFeed = (ContentFeed)currentSelected.getEnclosingSectionFeed();
					// Applies only when the current item is the last available one of its parent.
					// For example, three available items with the current at index 2 qualifies.
					if(parentFeed != null && parentFeed.getAtomArray_AvailableOnly().contains(currentSelected) && parentFeed.getAtomArray_AvailableOnly().indexOf(currentSelected) == parentFeed.getAtomArray_AvailableOnly().size()-1){
						
						boolean hasLockedItems = false;
						// Any locked item in the parent's paid-only list is enough to send the
						// user to the upsell first.
						for(IContent x : parentFeed.getAtomArrayWithPaidOnly()){
							if(x.isLocked()){hasLockedItems=true;break;}
						}
						if(hasLockedItems){
							// The selection is not changed and this activity is not finished here;
							// the listener applies the new selection only when the target is about
							// to open.
							TransitionHelper th = new TransitionHelper(activityBase, new TransitionTarget(nextContent, intent), true);
							th.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {

								@Override
								public void onWillOpenTarget() {
									activityBase.readerLibApplication.currentSelectedArticle = f_new_currentSelectedArticle;
									activityBase.readerLibApplication.currentSelectedFeed = f_new_currentSelectedFeed;
								}

								@Override
								public void onWillCancel() {}
							});
							this.activityBase.startUpsellActivity(th);
							returnVal = true;
							justLinked = true;
						}
					}

				}

			}
			if(!justLinked){
				// Normal behaviour
				this.activityBase.readerLibApplication.currentSelectedArticle = new_currentSelectedArticle;
				this.activityBase.readerLibApplication.currentSelectedFeed = new_currentSelectedFeed;
				this.activityBase.startActivity(intent);
				this.activityBase.overridePendingTransition(R.anim.slide_next_enter, R.anim.slide_next_exit);
				this.activityBase.finish();
				

				returnVal = true;
			}
		} else {
			returnVal = false;
		}
		
		return returnVal;

	}

	/**
	 * Only flings trigger navigation; the other callbacks return false or do nothing.
	 */
	private class SideSwipeGestureDetectorListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Distances are in touch pixels. A move of more than 20 horizontally with under 50
			// vertical drift counts as a swipe.
			int SWIPE_MIN_DISTANCE = 20;
			int SWIPE_MAX_OFF_PATH = 50;
			boolean result = false;

			// Prev
			if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH){


				Intent intent = new Intent();
				// A finger moving right, for example from x 100 to x 300 with 10 vertical drift,
				// goes to the previous content; moving left goes to the next.
				if (e1.getX() < e2.getX()) {
					result = SwipeViewsController.this.switchToPrevContent();

				}

				// Next
				else if (e1.getX() > e2.getX() ) {

					result = SwipeViewsController.this.switchToNextContent();
				}             
			}
			return result;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}
}

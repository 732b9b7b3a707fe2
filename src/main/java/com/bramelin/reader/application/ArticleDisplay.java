/*
 * Shows one ContentArticle's HTML in a WebView and manages everything around it: auto-hiding top
 * and bottom bars, font size buttons, optional horizontal paging, full-screen custom video views,
 * and the handling of taps on links. When displayContent loads the HTML, the article's template
 * can report back through bramelinTemplate URLs: enablePagination calls setPagesCount, which turns
 * paging on and builds the page dots, and templateBuilt calls showArticle, which jumps to
 * currentPage and reveals the page. Before a reload, such as after a font change, configChanged
 * saves the reading position as a fraction. setPagesCount restores it for paged articles and
 * onPageFinished restores it for scrolled ones. Other intercepted URLs are turned into intents,
 * analytics events or navigation to other content.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.webview.HtmlBoxesFinderHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds on ContentDisplay, using its inherited root, mWebView, mSettings, activity, width and
 * anchor fields, and adds paging and link routing on top.
 */
public class ArticleDisplay extends ContentDisplay {
	
	/**
	 * Tag for logging
	 */
	public final static String TAG = ArticleDisplay.class.getSimpleName();
	/**
	 * Screen rectangles of hyperlink elements, filled in later by the finder helper's listener;
	 * null means they are not known yet, and the next showBars asks for them again.
	 */
	private ArrayList<Rect> hyperLinkBoxes = null;
	/**
	 * Starts true because the bars start at translation 0; it turns false only once the auto-hide
	 * animation has run.
	 */
	private boolean barsShown = true;
	/**
	 * At most one pending auto-hide task; showBars replaces it and release cancels it.
	 */
	private Timer hideTimer;
	private LinearLayout pagesIndicatorContainer;
	private ViewGroup topBar;
	private ViewGroup bottomBar;
	/**
	 * Width of this free space in the bottom bar sets the upper bound for page dot size in
	 * setPagesCount.
	 */
	private View mBottomSpace;

	/**
	 * When true, the page view is hidden in the constructor and showBars does not schedule the
	 * auto-hide.
	 */
	private boolean loadedForVideoArticle = false;
	
	/**
	 * Turned on only by setPagesCount and turned off again by release; while false, showPage and
	 * scrollBy do nothing.
	 */
	private boolean pagination;
	/**
	 * Saved page position from 0 to 1 that carries the reading position across a reload.
	 * setPagesCount uses it and then resets it to 0. Example: page 2 of 5 saves 2/4 = 0.5; if the
	 * reload reports 9 pages, the reader lands on page (int)(0.5*8) = 4.
	 */
	private float pagePercentage = 0.0f;
	/**
	 * Saved vertical position, as a share of content height, for articles without paging;
	 * onPageFinished applies it.
	 */
	private float scrollPercentage = 0.0f;
	private int pagesCount = 1;
	/**
	 * Zero-based and kept between 0 and pagesCount - 1 by showPage.
	 */
	private int currentPage = 0;
	/**
	 * One dot view per page, where array index equals page index; null until setPagesCount runs.
	 */
	private View[] pagesIndicators;
	private ContentArticle currentArticle;

	// Full Screen Video
	private FrameLayout mCustomViewContainer;
	/**
	 * Callback that the WebView hands over with a full-screen view; it must be told when that view
	 * goes away.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * Non-null exactly while a full-screen view is shown; it blocks a second one and tells onPause
	 * that there is something to hide.
	 */
	private View mCustomView;
	
	/**
	 * Created inside the UI runnable in initWebView, so initHyperlinkBoxes depends on that
	 * runnable having run first.
	 */
	private HtmlBoxesFinderHelper htmlBoxesFinderHelper;
	
	private ReaderWebChromeClient mReaderWebChromeClient;
	
	/**
	 * Finds the bars and containers in root, wires the three font size buttons, then sets up the
	 * WebView.
	 */
	public ArticleDisplay(ContentWebViewBase act, ViewGroup parent, int resLayout) {
		super(act, parent, resLayout);
		pagesIndicatorContainer = (LinearLayout)root.findViewById(R.id.pages_indicator_container);
		topBar = (ViewGroup)root.findViewById(R.id.top_bar);
		bottomBar = (ViewGroup)root.findViewById(R.id.bottom_bar);
		mCustomViewContainer = (FrameLayout)root.findViewById(R.id.custom_view_container);

        // Each font button acts only when the size really changes. configChanged must run before
        // activity.updateFontSize so that the current position is saved before the article reloads
        // at the new size.
        bottomBar.findViewById(R.id.bottom_bar_font_small).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (readerLibApplication.webViewFontSize != FontSize.FontSizeSmall) {
					readerLibApplication.webViewFontSize = FontSize.FontSizeSmall;
					configChanged();
					activity.updateFontSize();
				}
			}
		});
        bottomBar.findViewById(R.id.bottom_bar_font_medium).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (readerLibApplication.webViewFontSize != FontSize.FontSizeMedium) {
					readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
					configChanged();
					activity.updateFontSize();
				}
			}
		});
        bottomBar.findViewById(R.id.bottom_bar_font_large).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (readerLibApplication.webViewFontSize != FontSize.FontSizeLarge) {
					readerLibApplication.webViewFontSize = FontSize.FontSizeLarge;
					configChanged();
					activity.updateFontSize();
				}
			}
		});
		mBottomSpace = bottomBar.findViewById(R.id.bottom_bar_free_space);

		if (loadedForVideoArticle) {
			mPageView.setVisibility(View.INVISIBLE);
		}

		// Runs last so that the views found above exist before the WebView clients can call back
		// into them.
		initWebView();
	}
	
	public ContentArticle getCurrentArticle() {
		return currentArticle;
	}
	
	public FrameLayout getRoot() {
		return root;
	}
	
	/**
	 * With showLastPage, the saved fraction is set to 1.0 before attaching, so setPagesCount later
	 * picks page (int)(1.0*(n-1)) = n-1. Example: a 6-page article opens on page 5.
	 */
	public void attach(int newPage, DisplayMetrics metrics, boolean showLastPage)
	{
		pagePercentage = showLastPage ? 1.0f : 0.0f;
		this.attach(newPage, metrics);
	}
	
	/**
	 * Clears the paging state so the next article starts unpaged with one page, and cancels any
	 * pending auto-hide so it cannot animate bars that belong to a released display.
	 */
	public void release() {
		super.release();
		pagination = false;
		pagesCount = 1;
		currentPage = 0;
		pagesIndicatorContainer.removeAllViews();
		pagesIndicators = null;
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}
	
	/**
	 * Settings and clients are applied inside runOnUiThread because WebView objects must be
	 * touched on the main thread; this runs after the superclass setup.
	 */
	protected void initWebView() {
		super.initWebView();
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// JavaScript is needed for the article's scripts, the hyperlink box finder and the
				// anchor jumps done with Util.runJavaScript in onPageFinished.
				mSettings.setJavaScriptEnabled(true);
		        mSettings.setBlockNetworkImage(false);
		        mSettings.setAllowFileAccess(true);
		        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		        mSettings.setSupportMultipleWindows(false);
		        mSettings.setLoadsImagesAutomatically(true);
		        mSettings.setLoadWithOverviewMode(true);
		        mSettings.setUseWideViewPort(false);
		        mSettings.setAppCacheEnabled(true);
		        mSettings.setDatabaseEnabled(true);			
		        mSettings.setDomStorageEnabled(true);
		        mSettings.setGeolocationEnabled(true);
		        mSettings.setNeedInitialFocus(false);
		        mSettings.setSupportZoom(false);
		        mSettings.setBuiltInZoomControls(true);
		        
		        // The chrome client is kept in a field so that onPause can call its
		        // onHideCustomView directly.
		        mReaderWebChromeClient = new ReaderWebChromeClient();
		        mWebView.setWebChromeClient(mReaderWebChromeClient);

		        // Routes every navigation through ReaderWebViewClient.shouldOverrideUrlLoading,
		        // where link handling and template commands happen.
		        mWebView.setWebViewClient(new ReaderWebViewClient());
		        
		        htmlBoxesFinderHelper = new HtmlBoxesFinderHelper(mWebView);

			}
		});
	}
	
	/**
	 * The content must be a ContentArticle, or the cast throws. UI work is posted to the main
	 * thread, while the analytics call runs at once on the calling thread, so it may happen before
	 * the page has loaded.
	 */
	@Override
	public void displayContent(Content content)
	{
		currentArticle = (ContentArticle)content;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mTitle.setText(currentArticle.getTitle());
				showBars();
				
				if (mWebView != null ) {
					// Interstitial adverts get no vertical scroll bar; all other content types get
					// one.
					mWebView.setVerticalScrollBarEnabled(currentArticle.getContentType() != ContentType.interstitialAdvert);
					mWebView.setHorizontalScrollBarEnabled(true);
					// The base URL points at the article's content directory with the file scheme,
					// so relative images and scripts in the HTML resolve to local files; this
					// depends on the file access enabled in initWebView.
					mWebView.loadDataWithBaseURL("file:///"+ currentArticle.getDcsm().getContentDirectory(), currentArticle.getContentString(), "text/html", "utf-8", "");			
				}
				
			}
		});
		
		
		// Track page view and content viewed :
		ReaderLibApplicationBase.getInstance().analyticsManager.trackPageViewWithContent(currentArticle);
	}
	
	/**
	 * Called when the template reports templateBuilt. It jumps straight to the restored page
	 * without animation, then reveals the WebView and marks the matching dot.
	 */
	private void showArticle() {
		if (pagination && mWebView != null ) {
			// Page offsets are whole screen widths. Example: page 2 with width 1080 scrolls to x =
			// 2160.
			mWebView.scrollTo(currentPage * width, 0);
		}
		
		showWebView();
		refreshPagesIndicators();
		
	}
	
	/**
	 * which = 1 goes to the next page and which = -1 to the previous one; any other value keeps
	 * currentPage and animates back to that page's start. Returns false when paging is off or when
	 * already at the first or last page in the requested direction.
	 */
	public boolean showPage(int which) {
		boolean moved = false;
		if (pagination ) {
			if (which == 1) {
				if (currentPage == pagesCount - 1) return moved;
				currentPage++;
			} else if (which == -1) {
				if (currentPage == 0) return moved;
				currentPage--;
			}			
			// end is the target offset; dist is how far the view currently is from it, and it may
			// be negative when moving back.
			int end = currentPage * width;
			int dist = end - mWebView.getScrollX();

			// Animates over 250 ms with ticks every 10 ms, interpolating linearly by the time
			// left. Example: scrollX 1000 and end 2160 give dist 1160; with 125 ms left, the view
			// is at 2160 - 1160*125/250 = 1580. onFinish snaps to the exact end and only then
			// updates the dots.
			new CountDownTimer(250, 10) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					int newPos = (int)(end - dist * millisUntilFinished / 250);
					mWebView.scrollTo(newPos, 0);
				}
				
				@Override
				public void onFinish() {
					mWebView.scrollTo(end, 0);
					refreshPagesIndicators();
				}
			}.start();
			moved = true;
		}
		return moved;
	}
	
	/**
	 * Marks only the dot of currentPage as selected; does nothing before setPagesCount has created
	 * the dots.
	 */
	private void refreshPagesIndicators() {
		if (pagesIndicators == null) return;
		for (int i = 0; i < pagesIndicators.length; i++) {
			pagesIndicators[i].setSelected(i == currentPage);
		}

	}
	
	/**
	 * Follows a drag: shifts the view by delta from the current page's start, but only when there
	 * is a page in that direction; otherwise it snaps back to the page start. Example: on page 0
	 * with delta -50 it stays at 0 and returns false.
	 */
	public boolean scrollBy(int delta) {
		boolean scrolled = false;

		if (pagination ) {
			if ((delta < 0 && currentPage > 0) || (delta > 0 && currentPage < pagesCount - 1)) {
				mWebView.scrollTo(currentPage * width + delta, 0);
				scrolled = true;
			} else {
				mWebView.scrollTo(currentPage * width, 0);
			}
		}
		
		return scrolled;
	}
	
	/**
	 * Called from the enablePagination template command only when paging is enabled and there is
	 * more than one page. It turns paging on, restores the saved page once, and rebuilds one dot
	 * per page.
	 */
	public void setPagesCount(int pages) {
		pagination = true;
		pagesCount = pages;
		if (pagePercentage > 0) {
			currentPage = (int)(pagePercentage * (pagesCount - 1));
			pagePercentage = 0.0f;
		}
		// Dots share the free bottom space minus half a screen width. Example: space 900 and width
		// 1080 over 12 pages gives (900-540)/12 = 30 px. The layout's suggested size is used if it
		// is smaller, and each side gets a margin of half the dot size.
		int maxDotSize = (int)((float)(mBottomSpace.getWidth() - width / 2) / (float)pagesCount);
		int suggestedDotSize = activity.getResources().getDimensionPixelSize(R.dimen.page_indicator_size);
		int dotSize = Math.min(suggestedDotSize, maxDotSize);
		int dotMargin = dotSize / 2;
		pagesIndicators = new View[pagesCount];
		// Old dots are removed first so that a repeated page count report does not add a second
		// row.
		pagesIndicatorContainer.removeAllViews();
		
		for (int i = 0; i < pagesCount; i++) {
			View dot = new View(activity);
			dot.setBackgroundResource(R.drawable.view_page_indicator);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.rightMargin = dotMargin;
			params.leftMargin = dotMargin;
			dot.setLayoutParams(params);
			pagesIndicators[i] = dot;

			pagesIndicatorContainer.addView(dot);
		}
		
	}
	
	/**
	 * Saves the reading position as a fraction before a reload. Templated articles also hide the
	 * WebView here so the reflow stays out of sight until templateBuilt shows it again.
	 */
	public void configChanged() {
		if (currentArticle != null) {
			if (currentArticle.contentTemplate != null) {
				hideWebView();
			}
			if (pagination) {
				// Example: page 3 of 7 pages saves 3/6 = 0.5.
				pagePercentage = (float)currentPage / (pagesCount - 1);
				scrollPercentage = 0.0f;
			} else {
				pagePercentage = 0.0f;
				// Position is measured from the WebView's top and divided by content height.
				// Example: scrollY 1500, top 0 and height 6000 give 0.25.
				int contentY = mWebView.getScrollY() - mWebView.getTop();
				scrollPercentage = (float)contentY / (float)mWebView.getContentHeight();
			}
		}
	}
	
	/**
	 * Link rectangles depend on screen geometry, so they are dropped here and fetched again on the
	 * next showBars.
	 */
	public void rotate(DisplayMetrics metrics) {
		super.rotate(metrics);
		hyperLinkBoxes = null;

	}
	
	/**
	 * Leaves full-screen video when the page is paused, which also hands the view back through its
	 * callback.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Hide a full screen custom view when leaving the page.
		if (mCustomView != null) {
			mReaderWebChromeClient.onHideCustomView();
		}
	}
	
	/// Reader WebChromeClient class
	public class ReaderWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	      /**
	       * Logs JavaScript alerts and then leaves their handling to the default behaviour.
	       */
	      @Override
		  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	          Log.d(TAG, message+ " url:" + url + " JSResult " + result);
	          return super.onJsAlert(view, url, message, result);
		  }
          
          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	          Log.d(TAG, "Message: " + consoleMessage.message() + " id: " + consoleMessage.sourceId() + " line number:" + consoleMessage.lineNumber());
	          return super.onConsoleMessage(consoleMessage);
	      }
          
          /**
           * Shows WebView video full screen, one view at a time; a second request is turned down
           * by telling its callback that it is already hidden. Shared audio is paused if playing
           * and hidden, the WebView is set to GONE, and the container is raised above the other
           * children.
           */
          @Override
          public void onShowCustomView(View view, CustomViewCallback callback) {
          // if a view not already exists, show the custom view full screen
        	if (mCustomView != null) {
        		// a custom view is already shown, dismiss the new one
        		callback.onCustomViewHidden();
        	} else {
        		super.onShowCustomView(view, callback);
        		
        		// Pause playing audio / seting view to invisible
           		if (activity.readerLibApplication.sharedAudioPlayerView != null) {
     		       	if(activity.readerLibApplication.sharedAudioPlayerView.getStatus() == AudioPlayerView.AudioPlayerStatus.Playing) activity.readerLibApplication.sharedAudioPlayerView.Pause();
     			    activity.readerLibApplication.sharedAudioPlayerView.Hide(true);
     			}
        		
        		mCustomViewContainer.addView(view);
        		mCustomView = view;
        		mCustomViewCallback = callback;
        		mCustomViewContainer.setVisibility(View.VISIBLE);
        		mWebView.setVisibility(View.GONE);
        		mCustomViewContainer.setVisibility(View.VISIBLE);
        		mCustomViewContainer.bringToFront();
        	}
          }
          
          /**
           * Does nothing when no full-screen view is shown, so calling it twice, from onPause and
           * from the WebView, is harmless. The view is removed before the callback is told and the
           * WebView is made visible again.
           */
          @Override
          public void onHideCustomView() {
          // When the video finishes its end, hide custom view layout and show the webview
          if (mCustomView != null) {
	          	// Hide the custom view.
	          	mCustomView.setVisibility(View.GONE);
	          	// Remove the custom view from its container.
	          	mCustomViewContainer.removeView(mCustomView);
	          	mCustomView = null;
	          	mCustomViewContainer.setVisibility(View.GONE);
	          	mCustomViewCallback.onCustomViewHidden();
	          	// Show the content view.
	          	mWebView.setVisibility(View.VISIBLE);
          }
         }
          /**
           * When called on playback completion, it stops the player and leaves full screen.
           */
          @Override
          public void onCompletion(MediaPlayer mp) {

  		mp.stop();
  		onHideCustomView();
          }

          /**
           * Returning false tells MediaPlayer that the error was not handled, so it goes on to
           * call its completion listener.
           */
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
  	        Log.e(TAG, "Custom view article media player error.");
  		return false;
          }
	}
	/// Reader WebViewClient class
	public class ReaderWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// Logs the failing URL and then keeps the default error handling.
			Log.d("reader","page failed " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		/**
		 * Articles without a template restore the saved vertical position and are shown here;
		 * templated ones wait for templateBuilt. A pending anchor is jumped to through JavaScript
		 * unless the loaded URL already ends with it, and it is then cleared so later loads do not
		 * jump again.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if (currentArticle.contentTemplate == null) {
				if (scrollPercentage > 0.0f) {
					// Example: a fraction of 0.25 with a new content height of 8000 and top 0
					// scrolls to y = 2000.
					int scroll = (int)(scrollPercentage * view.getContentHeight() + view.getTop());
					view.scrollTo(0, scroll);
				}
				showWebView();
			}
			if (anchor != null && !url.endsWith(anchor)) {
				Util.runJavaScript(view, "javascript:window.location='" + anchor + "';");
				anchor = null;
			}
		}


		/**
		 * Branches are tried in order and the first match wins. Links known to the article come
		 * first, matched by lower-cased URL, then the social comment markers, the advert prefix,
		 * the external link prefix, mailto, and finally bramelinTemplate commands. The return
		 * value starts as true and handleArticleLink also returns true, so the WebView never
		 * follows a URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{ 
			boolean isEventHandled = true;
			Uri uri = Uri.parse(url);
			if (currentArticle.ArticleLinks.containsKey(url.toLowerCase())) {
				ContentArticle.ArticleHtmlLink link = currentArticle.ArticleLinks.get(url.toLowerCase());
	            isEventHandled = handleArticleLink(link);
			} else if (url.toLowerCase().contains("implerefacebookcomment") && VarsBase.socialMedia_Enabled && VarsBase.socialMedia_EnabledFacebook) {
            	if (readerLibApplication.isNetworkAvailable()) {
                    activity.trackEventOfType("Facebook comment");
                    Intent articleIntent = new Intent();
                    articleIntent.setClass(activity, readerLibApplication.getFacebookCommentsClass());
                    activity.startActivity(articleIntent);
            	} else {
            		readerLibApplication.showInternetDialog(activity);
            	}
            } else if (url.toLowerCase().contains("impleretwittercomment") && VarsBase.socialMedia_Enabled) {
            	if (readerLibApplication.isNetworkAvailable()) {
                    activity.trackEventOfType("Twitter comment");
                    Intent articleIntent = new Intent();
                    articleIntent.setClass(activity, readerLibApplication.getTwitterCommentsClass());
                    activity.startActivity(articleIntent);
            	} else {
            		readerLibApplication.showInternetDialog(activity);
            	}
            } else if (url.toLowerCase().contains("implerelinkedincomment") && VarsBase.socialMedia_Enabled) {
            	if (readerLibApplication.isNetworkAvailable()) {
                    activity.trackEventOfType("LinkedIn comment");
                    Intent articleIntent = new Intent();
                    articleIntent.setClass(activity, readerLibApplication.getLinkedInCommentsClass());
                    activity.startActivity(articleIntent);
            	} else {
            		readerLibApplication.showInternetDialog(activity);
            	}
            } else if (url.contains("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:") && VarsBase.enableAdverts) {
            	// Everything before the advert marker is dropped and the marker is then removed,
            	// leaving only the text after it as the URL for the browser chooser.
            	String advertUrl = url.substring(url.indexOf("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:"));
            	
		    	//open browser with the advert url
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(advertUrl.replace("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:", "")));
				activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
            } else if (url.trim().toUpperCase().contains("EXTERNAL_LINK:")){
            	// external link
            	String externalLinkWithPrefix = url.substring(url.toUpperCase().indexOf("EXTERNAL_LINK:"));
				
		    	//open browser with the external url
				String externalUrl = externalLinkWithPrefix.substring("EXTERNAL_LINK:".length());
				
				activity.trackEventExternalLinkClick(externalUrl);
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
				activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
            } else if (url.contains("mailto")) {
                // catch mailto: links in content viewer
                ContentArticle.ArticleHtmlLink link = currentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeEmail, url.toLowerCase(), null);
                isEventHandled = handleArticleLink(link);
            } else if (uri.getScheme().equalsIgnoreCase("bramelinTemplate")) {
    			String command = uri.getHost();
    			if (command.equalsIgnoreCase("enablePagination")) {
	    			// These locals shadow the fields of the same name; the fields change only
	    			// through setPagesCount, which needs both enable=1 and more than one page. The
	    			// pages parameter must be an integer string, or Integer.parseInt throws.
	    			boolean pagination = false;
	    			int pagesCount = 1;
	    			String param = uri.getQueryParameter("enable");
	    			if (param != null && param.equals("1")) {
	    				Log.d("TEMPLATES", "pagination = true, " + currentArticle.getTitle());
	    				pagination = true;
	    				// Paged articles hide the horizontal scroll bar, which was enabled in
	    				// displayContent.
	    				view.setHorizontalScrollBarEnabled(false);
	    			}
	    			param = uri.getQueryParameter("pages");
	    			if (param != null) {
	    				pagesCount = Integer.parseInt(param);
	    				Log.d("TEMPLATES", "pages count = "+pagesCount + ", " + currentArticle.getTitle());
	    			}
	    			if (pagination && pagesCount > 1 ) {
	    				setPagesCount(pagesCount);
	    			}
    			} else if (command.equalsIgnoreCase("templateBuilt")) {
    				Log.d("TEMPLATES", "template built, "  + currentArticle.getTitle());
    				// The template has finished its layout, so the article can be positioned and
    				// revealed.
    				showArticle();
    			}
            	
            }
			return isEventHandled;

		}

	    /**
	     * Acts on one link according to its type and always returns true. Most types record a link
	     * click; the issue article case does not.
	     */
	    public boolean handleArticleLink(ContentArticle.ArticleHtmlLink link)
	    {
	        switch (link.Type)
	        {
	            case ArticleHtmlLinkTypeHttpSelf:                    
	                // Same-window links load in this WebView, replacing the article.
	                mWebView.loadUrl(link.Url);
	                activity.trackEventLinkClick(link);
	                break;
	            case ArticleHtmlLinkTypeHttpBlank:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.Url));
                    activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
                    activity.trackEventLinkClick(link);
	                break;
	            // A call starts only when CALL_PHONE is granted and the device has telephony, with
	            // tel: added if missing. Otherwise, or when the call throws, nothing is dialled,
	            // but the click is still tracked.
	            case ArticleHtmlLinkTypeCall:
	                try
	                {	                	
				    	PackageManager pm = activity.getPackageManager();
				    	int hasPerm = pm.checkPermission(
				    			android.Manifest.permission.CALL_PHONE, 
				    			activity.getPackageName());
				    	if (hasPerm == PackageManager.PERMISSION_GRANTED &&
				    		pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

		                    String urlString = link.Url;
		                    if (!urlString.startsWith("tel:"))
		                        urlString = "tel:" + urlString;
		                    Intent callIntent = new Intent(Intent.ACTION_CALL);
		                    callIntent.setData(Uri.parse(urlString));
		                    activity.startActivity(callIntent);
	                    
				    	} 
	                }
	                catch (Exception ex)
	                {
	                    Log.e(TAG, "Error: " + ex.getMessage());
	                }
	                activity.trackEventLinkClick(link);
	                break;
	            // Only the recipient parsed from the mailto URL goes into the email intent. Any
	            // exception is swallowed, and the click is tracked either way.
	            case ArticleHtmlLinkTypeEmail:
	                try
	                {
	                	String url =  link.Url.trim();
	                	if (!url.toLowerCase().startsWith("mailto:")) {
	                		url = "mailto:" + url;
	                	}
	                	MailTo mt = MailTo.parse(url);
	                	Intent mailIntent = readerLibApplication.createEmailIntent();
	                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
		                Intent emailChooser = readerLibApplication.createEmailChooserIntent(mailIntent);
		                activity.startActivity(emailChooser);
	                }
	                catch (Exception ex)
	                {
	                	
	                }	
	                activity.trackEventLinkClick(link);
	                break;
	            // The current issue is the default target; a non-empty IssueUrl looks up another
	            // feed instead. Tag feeds find the article with the tag lookup. If the feed or the
	            // article is missing, nothing happens.
	            case ArticleHtmlLinkTypeIssueArticle:
	                ContentFeed targetIssueFeed = activity.currentIssue;
	                // First try to load feed that belongs to issue from LinkIssue parameter
	                ContentArticle targetArticle = null;
	                if (link.IssueUrl != null && !link.IssueUrl.isEmpty())
	                    targetIssueFeed = activity.currentIssue.getDcsm().getContentFeed(link.IssueUrl);
	                // Find the target article in the target feed
	                if (targetIssueFeed != null) {
	                	if  (targetIssueFeed instanceof ContentTagFeed) {
	                		targetArticle = targetIssueFeed.getIssueDcsm().getContentTagArticle(link.Url);
	                	} else {
	                		targetArticle = targetIssueFeed.getIssueDcsm().getContentArticle(link.Url);
	                	}
	                }
	                
	                if (targetIssueFeed != null && targetArticle != null )
	                {
	                	targetIssueFeed.getIssueGroupsParsed();
                	// The drawer route runs only with the navigation drawer enabled, and when the
                	// feed's parsed groups are null or contain none of the three listed group
                	// names. With the drawer on and one of those names present, the case ends
                	// without navigating.
                	if(VarsBase.useNavigationDrawer
            				&& (targetIssueFeed.getIssueGroupsParsed() != null && !targetIssueFeed.getIssueGroupsParsed().contains("leadership") && !targetIssueFeed.getIssueGroupsParsed().contains("teacher") && !targetIssueFeed.getIssueGroupsParsed().contains("trainee") || targetIssueFeed.getIssueGroupsParsed() == null)) {                	    	
		                readerLibApplication.currentSelectedIssue = targetIssueFeed;
		                readerLibApplication.currentSelectedFeed = null; //Reset groups and feed selection
		                readerLibApplication.currentSelectedArticle = targetArticle;
		                GroupItem indexGroupForIssue = Util.findIndexGroupForContent(targetIssueFeed);
		                int pageIndexForIssue = Util.findPositionInGroupForContent(targetIssueFeed);
		                // Stays empty when the issue belongs to no index group.
		                String refreshMainMenuForGroup = "" ;
		                if(indexGroupForIssue != null) {
		                	refreshMainMenuForGroup = indexGroupForIssue.getGroupId();
		                }
		                // MyTag feeds open with page index -1 and with the tags group from the app
		                // configuration when items are loaded; other feeds use the issue's
		                // position in its group. Both use open operation 3.
		                if (targetIssueFeed instanceof ContentMyTagFeed) {
		                	// Use the group of tags from the current app config.
	        				if (readerLibApplication.items != null) {
	        					GroupItem groupTags = Util.getTagsGroupFromGroups(readerLibApplication.items);
	        					refreshMainMenuForGroup = groupTags.getGroupId() ;
	        				}
		                	readerLibApplication.clickHolder = activity.getClickHolderInstance(null, -1, 0, refreshMainMenuForGroup, 0, 0);
		                	readerLibApplication.clickHolder.setOpenOperation(3);
		                } else {	                
		                	readerLibApplication.clickHolder = activity.getClickHolderInstance(null, pageIndexForIssue, 0, refreshMainMenuForGroup, 0, 0);
		                	readerLibApplication.clickHolder.setOpenOperation(3);
	            		}                    	
	                	ViewGroup sliderLayout = (ViewGroup) activity.findViewById(R.id.slider_layout);
					    if (sliderLayout != null)
					    ((SliderLayout) sliderLayout).expandView();                
					    
			            activity.findCurrentContent();	
		                break;     
	                } else if (!VarsBase.useNavigationDrawer)  {	                
		                readerLibApplication.currentSelectedIssue = targetIssueFeed;
		                readerLibApplication.currentSelectedFeed = null; //Reset groups and feed selection
		                readerLibApplication.currentSelectedArticle = targetArticle;
		                activity.findCurrentContent();
		                activity.showCurrentPage();
		                break;
	                }
	                }
	                break;
	            // Uses the PDF viewer when the current issue has paid-only PDF pages, the API
	            // level is at least Lollipop and PDF control is allowed. PDF pages match by URL or
	            // image source; image pages match by URL only. When no page matches, nothing opens
	            // and nothing is tracked.
	            case ArticleHtmlLinkTypeIssuePagePreview:
	                ContentImagePage targetContentImagePage = null;
	            	int targetPageNo=-1;
                    ContentPDF targetContentPDF = null;
                    if (activity.currentIssue!=null && (activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().size()>0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && VarsBase.usePDFControlIfCan) {
                        if(activity.currentIssue!=null && activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly()!=null) {
                            for( int i=0;i<activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().size();++i) {
                                if(activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(i).getUrl().equalsIgnoreCase(link.Url) || activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(i).getImageSrc().equalsIgnoreCase(link.Url)) {
                                    targetPageNo=i;
                                    targetContentPDF = activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(i);
                                    break;
                                }
                            }
                        }
                        // A final copy lets the anonymous listener read the found index.
                        final int finalTargetPageNo = targetPageNo;
                        if(finalTargetPageNo>=0) {
                            Intent intent = new Intent();
                            intent.setClass(activity, readerLibApplication.getPDFViewClass());
                            TransitionTarget target = new TransitionTarget(targetContentPDF, intent);
                            TransitionHelper transitionHelper = new TransitionHelper(activity, target, false);
                            transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                                @Override
                                public void onWillOpenTarget() {
                                    // The chosen page and the click are recorded only once the
                                    // transition is about to open, so a cancelled transition
                                    // leaves both untouched.
                                    readerLibApplication.currentPage = finalTargetPageNo;
                                    activity.trackEventLinkClick(link);
                                }

                                @Override
                                public void onWillCancel() {

                                }
                            });
                            transitionHelper.go();
                        }
                        break;
                    } else {
                        if(activity.currentIssue!=null && activity.currentIssue.getIssuePagesArrayWithPaidOnly()!=null) {
                            for( int i=0;i<activity.currentIssue.getIssuePagesArrayWithPaidOnly().size();++i) {
                                if(activity.currentIssue.getIssuePagesArrayWithPaidOnly().get(i).getUrl().equalsIgnoreCase(link.Url)) {
                                    targetPageNo=i;
                                    targetContentImagePage = activity.currentIssue.getIssuePagesArrayWithPaidOnly().get(i);
                                    break;
                                }
                            }
                        }
                        final int finalTargetPageNo = targetPageNo;
                        if(finalTargetPageNo>=0) {
                            Intent intent = new Intent();
                            intent.setClass(activity, readerLibApplication.getPageViewClass());
                            TransitionTarget target = new TransitionTarget(targetContentImagePage, intent);
                            TransitionHelper transitionHelper = new TransitionHelper(activity, target, false);
                            transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                                @Override
                                public void onWillOpenTarget() {
                                    readerLibApplication.currentPage = finalTargetPageNo;
                                    activity.trackEventLinkClick(link);
                                }

                                @Override
                                public void onWillCancel() {

                                }
                            });
                            transitionHelper.go();
                        }
                        break;
                    }
	            // The gallery opens only when the article has gallery items, starting at the
	            // tapped item's URL, but the click is tracked in every case.
	            case ArticleHtmlLinkTypeGalleryImage:
	                // Show gallery view, with corresponding image selected
	                if(currentArticle.getGallery().getItems().size()>0) {
		                readerLibApplication.currentSelectedArticle = currentArticle;
		                Intent galleryIntent = new Intent();
		                galleryIntent.setClass(activity, readerLibApplication.getGalleryClass());
		                galleryIntent.putExtra("DEFAULT_ITEM_URL", link.Url);
		                galleryIntent.putExtra("ARTICLE_LOADED", true);
		                activity.startActivity(galleryIntent);
	                }
	                activity.trackEventLinkClick(link);
	                break;
	            case ArticleHtmlLinkTypeAudio:
	            	// Looks up the audio by the link URL in the article's content manager and
	            	// hands it to the activity to play.
	            	ContentAudio contentAudioToPlay = currentArticle.getDcsm().getContentExternalAudio(link.Url);
	            	activity.PlayContentAudio(contentAudioToPlay);
	                activity.trackEventLinkClick(link);
	                break;
	        }
	        return true;
	    }	    
	}

	/**
	 * Asks for link rectangles if needed, slides hidden bars back in over 300 ms, and restarts the
	 * 3-second auto-hide. Each call pushes the hide further back, because the old timer is
	 * cancelled before a new one is made.
	 */
	public void showBars() {
		initHyperlinkBoxes();
		if (!barsShown) {
			barsShown = true;
			topBar.animate().setDuration(300).translationY(0).start();
			bottomBar.animate().setDuration(300).translationY(0).start();
		}
		if (!loadedForVideoArticle) {
			if (hideTimer != null) {
				hideTimer.cancel();
				hideTimer.purge();
				hideTimer = null;
			}
			hideTimer = new Timer();
			hideTimer.schedule(
			        new TimerTask() {
			            @Override
			            public void run() {
			            	// Timer tasks run on a background thread, so the hide animation is
			            	// posted back to the UI thread.
			            	activity.runOnUiThread(new Runnable() {
							
								@Override
								public void run() {
					            	// Each bar moves off screen by its own height: the top bar
					            	// upward and the bottom bar downward.
					            	topBar.animate().setDuration(300).translationY(-topBar.getHeight()).start();
					            	bottomBar.animate().setDuration(300).translationY(bottomBar.getHeight()).start();
					            	barsShown = false;
									
								}
							});
			            	
			            }
			        }, 
			        3000 
			); 	
		}
    }
	
	/**
	 * The box search is asynchronous: the listener stores the rectangles when they arrive, and
	 * until then every call starts a new search for hyperlink elements.
	 */
	protected void initHyperlinkBoxes() {
		if (hyperLinkBoxes == null) {
			htmlBoxesFinderHelper.setHtmlBoxesFinderHelperListener(new HtmlBoxesFinderHelper.HtmlBoxesFinderHelperListener() {
				@Override
                public void onBoxesDetected(ArrayList<Rect> boxes, String elementName) { 
					hyperLinkBoxes = boxes;
				}
            });
			htmlBoxesFinderHelper.findBoxes("hyperlink");
		}
	}
    
    /**
     * Applies the app-wide font size to the article, marks it as the content being loaded, and
     * starts loading it again with this display as the target.
     */
    public void updateFontSize() {
		if (currentArticle != null) {
			currentArticle.FontSize(readerLibApplication.webViewFontSize);
			loading = currentArticle;
			currentArticle.startLoadingWithDisplayTarget(this, false, 0);
		}
	}

}

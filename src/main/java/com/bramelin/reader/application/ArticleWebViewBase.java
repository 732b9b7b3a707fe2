/*
 * Shows one article's HTML in a WebView and handles its toolbar, taps, link clicks, font sizes and
 * fullscreen video. initializeData either picks the selected article or asks the swipe controller
 * for the previous or next one, based on readerLibApplication.switchActivity. It starts loading
 * with this activity as display target, and onContentLoaded then renders the HTML. Loading the
 * issue feed separately yields pageToView, the article's page index used by page view. Touches go
 * to hyperlink boxes found in the page, then to a tap and double-tap detector, then to the swipe
 * controller. Link clicks are dispatched by type and tracked, and scroll is kept as a fraction of
 * the scrollable height across reloads and state restore.
 */
package com.bramelin.reader.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.pageview.SwipeViewsController;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.webview.HtmlBoxesFinderHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleWebViewBase extends ReaderActivityBase implements IDownloadedContentLoader
{
	/**
	 * Intent extra key whose presence alone, with any value, switches to video mode: no swipe
	 * controller, no bottom bar, the page view button is hidden, and back only finishes.
	 */
	public static final String displayVideoArticle = "displayVideoArticle";

	// Variables
	int pageToView = -1;
	/**
	 * Fraction of the scrollable height, normally 0 to 1, that onPageFinished scrolls to after the
	 * next load. 0 means no restore. It is captured before font changes and restored from saved
	 * state.
	 */
	float scrollToPositionOnStart = 0;

	/**
	 * Set only from the displayVideoArticle extra in onCreate, before init reads it.
	 */
	private Boolean loadedForVideoArticle = false;
	/**
	 * Value of the "AnchorName" extra; after a page loads, the view navigates to it unless the URL
	 * already ends with it.
	 */
	private String anchorName = null;

	// Models
	private ArrayList<Rect> hyperLinkBoxes = null;

	// Controls
	private GestureDetector gestureDetector;
	/**
	 * Finds the rectangles of hyperlink elements in the page so touches inside them bypass the tap
	 * and double-tap detector.
	 */
	private HtmlBoxesFinderHelper htmlBoxesFinderHelper;

	/**
	 * Null in video mode, and every use is null-checked, so edge taps and swipes do nothing there.
	 */
	private SwipeViewsController swipeController;

	/**
	 * Pending analytics for an issue-article link. It is set by trackEventLinkClick and consumed,
	 * then cleared, in onContentLoaded when the loader reports this same content.
	 */
	Content contentOfLinkWaitingForEnclosingFeedsToTrack;
	ContentArticle.ArticleHtmlLink linkWaitingToTrack;
	/**
	 * Created lazily by getContentsOnTheWayToRootLoader and reused for every tracked link.
	 */
	ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;

	// Main view
	private View mCustomView;
	/**
	 * Non-null only while a fullscreen custom view is shown. onKeyUp and onPause test it to decide
	 * whether to close that view.
	 */
	private WebView webView;
	/**
	 * Container that hosts the fullscreen view while the WebView is set to GONE.
	 */
	private FrameLayout mCustomViewContainer;
	/**
	 * Callback from the WebView, kept so onHideCustomView can tell it the fullscreen view was
	 * closed.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private ReaderWebChromeClient mReaderWebChromeClient;

	// Models
	private ContentImagePage cip;
	/**
	 * Filled with the article's PDF page when the issue feed loads in PDF mode; cip is the
	 * image-page counterpart.
	 */
	private ContentPDF cPDF;
	/**
	 * Null while a swipe to another article is in progress. onContentLoaded uses that null state
	 * to recognise the switch.
	 */
	private ContentArticle currentArticle;
	/**
	 * Assigned on the UI thread in initializeData from the selected issue, then loaded. Until then
	 * goToPageView and link handlers that read it cannot work.
	 */
	private ContentFeed issueFeed;
	/**
	 * Timer polling for content height after a load. It is cancelled when a newer load starts it
	 * again or when the activity is destroyed.
	 */
	private Timer scrollRestoreTimer;

	@Override
	public int getLayoutResId()
	{
		return R.layout.articlewebview;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.loadedForVideoArticle = false;

		// A scroll fraction saved by an earlier instance is applied by onPageFinished once the
		// article has loaded.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(scrollPercentPosition))
			{
				this.scrollToPositionOnStart = savedInstanceState.getFloat(scrollPercentPosition, 0);
			}
		}

		// Check if the Intent flags have some data
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Only the key's presence matters; its value is never read.
			if (extras.containsKey(ArticleWebViewBase.displayVideoArticle))
			{
				this.loadedForVideoArticle = true;
			}

			if (extras.containsKey("AnchorName"))
			{
				this.anchorName = extras.getString("AnchorName");
			}
		}

		// init reads loadedForVideoArticle, so it must run after the extras are parsed.
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void init()
	{
		// Without a selected issue nothing below can work, so the activity finishes. The else
		// branch keeps the rest of setup from running after finish().
		setContentView(this.getLayoutResId());

		if (this.readerLibApplication.currentSelectedIssue == null)
		{
			Log.e("ArticleWebViewBase", "readerLibApplication.currentSelectedIssue == null   !!!!!!!!!!!!!!!!!!!!!!!!");

			finish();
		}
		else
		{
			// Swipe controller
			if (!this.loadedForVideoArticle)
			{
				// The swipe controller is skipped for video, which disables edge-tap and swipe
				// navigation.
				this.swipeController = new SwipeViewsController(this);
			}
			// Main bars

			this.topBar = (ViewGroup) this.findViewById(R.string.articleViewTopBarId);

			if (!this.loadedForVideoArticle)
			{
				this.bottomBar = (ViewGroup) this.findViewById(R.string.articleViewBottomBarId);
			}

			this.mCustomViewContainer = (FrameLayout) this.findViewById(R.string.fullscreen_custom_contentId);

			// Bars are shown for normal articles and hidden in video mode.
			this.showBars(!this.loadedForVideoArticle);

			// Hook up button presses to the appropriate event handler.

			ImageButton btnBack = (ImageButton) findViewById(R.string.articleViewTopBar_btnBack);
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					upPressed();
				}
			});

			ImageButton btnPageView = (ImageButton) this.findViewById(R.string.articleViewTopBar_btnPageView);
			// The page view button may be absent from the layout. When present, it is hidden for
			// video and for text-only issues, which have no pages to show.
			if (btnPageView != null)
			{
				if (this.loadedForVideoArticle)
				{
					btnPageView.setVisibility(View.INVISIBLE);
				}
				else if (this.readerLibApplication.currentSelectedIssue.getIssueType() != ContentFeed.IssueType.textOnly)
				{
					btnPageView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							goToPageView();
						}
					});
				}
				else
				{
					btnPageView.setVisibility(View.INVISIBLE);
				}
			}

			// Each font button stores the size app-wide and records the current scroll fraction.
			// It then reloads the article so onPageFinished returns to the same relative position.
			// With no current article, only the setting is stored.
			ImageButton btnTextSmall = (ImageButton) findViewById(R.string.articleViewBottomBar_btnTextSmall);
			btnTextSmall.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					readerLibApplication.webViewFontSize = FontSize.FontSizeSmall;
					scrollToPositionOnStart = getPercentScrollPosition();
					if (currentArticle != null)
					{
						currentArticle.FontSize(readerLibApplication.webViewFontSize);
						currentArticle.startLoadingWithDisplayTarget(ArticleWebViewBase.this, false, 0);
					}
				}
			});

			ImageButton btnTextMedium = (ImageButton) findViewById(R.string.articleViewBottomBar_btnTextMedium);
			btnTextMedium.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
					scrollToPositionOnStart = getPercentScrollPosition();
					if (currentArticle != null)
					{
						currentArticle.FontSize(readerLibApplication.webViewFontSize);
						currentArticle.startLoadingWithDisplayTarget(ArticleWebViewBase.this, false, 0);
					}
				}
			});

			ImageButton btnTextLarge = (ImageButton) findViewById(R.string.articleViewBottomBar_btnTextLarge);
			btnTextLarge.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					readerLibApplication.webViewFontSize = FontSize.FontSizeLarge;
					scrollToPositionOnStart = getPercentScrollPosition();
					if (currentArticle != null)
					{
						currentArticle.FontSize(readerLibApplication.webViewFontSize);
						currentArticle.startLoadingWithDisplayTarget(ArticleWebViewBase.this, false, 0);
					}
				}
			});

			// Main web view

			webView = (WebView) findViewById(R.string.web_viewId);

			// A one-shot flag, reset right after the WebView's history, form data and cache are
			// cleared.
			if (readerLibApplication.clearWebHistory)
			{
				webView.clearHistory();
				webView.clearFormData();
				webView.clearCache(true);
				readerLibApplication.clearWebHistory = false;
			}

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBlockNetworkImage(false);
			// File access is needed because the article HTML is loaded with a file: base URL
			// pointing at its content directory.
			webSettings.setAllowFileAccess(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportMultipleWindows(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			// Plugin state is set only on Jelly Bean and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
			}
			webSettings.setAppCacheEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setGeolocationEnabled(true);
			// About 2 MB.
			webSettings.setAppCacheMaxSize(2000000); // in bytes
			webSettings.setNeedInitialFocus(false);
			webSettings.setSupportMultipleWindows(true);

			// Web client

			webView.setWebViewClient(new ReaderWebViewClient());
			this.mReaderWebChromeClient = new ReaderWebChromeClient();
			webView.setWebChromeClient(this.mReaderWebChromeClient);

			// Touch detection

			this.htmlBoxesFinderHelper = new HtmlBoxesFinderHelper(this.webView);

			this.gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener()
			{
				// After switching to another content, this WebView is disabled and loses its
				// client and touch listener. This stops further taps and page callbacks from
				// reaching this activity while it is left.
				private void releaseWebViewClientsAndListeners()
				{
					ArticleWebViewBase.this.webView.setEnabled(false);
					ArticleWebViewBase.this.webView.setWebViewClient(null);
					ArticleWebViewBase.this.webView.setOnTouchListener(null);
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					if (ArticleWebViewBase.this.swipeController != null)
					{
						// Edge zones are 12% of the display width, not the WebView width. With
						// width 1080, taps at x < 129.6 go to the previous content and x > 950.4
						// to the next. Taps in between return false.
						float marginInPercents = .12f;
						Size s = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplaySize();
						boolean switched;

						if (e.getX() < s.width * marginInPercents)
						{
							switched = ArticleWebViewBase.this.swipeController.switchToPrevContent();
							if (switched)
							{
								this.releaseWebViewClientsAndListeners();
							}
							return switched;
						}
						else if (e.getX() > s.width * (1 - marginInPercents))
						{
							switched = ArticleWebViewBase.this.swipeController.switchToNextContent();
							if (switched)
							{
								this.releaseWebViewClientsAndListeners();
							}
							return switched;
						}
					}
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
				{
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{

				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e)
				{

				}

				@Override
				public boolean onDown(MotionEvent e)
				{
					return false;
				}
			});

			// A double tap opens page view; a confirmed single tap shows the bars again.
			this.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
			{
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					goToPageView();
					return true;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e)
				{
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					showBars(!loadedForVideoArticle);
					return true;
				}
			});

			// Boxes are requested on the first touch and replaced later through the listener.
			// While the list is null, every touch reaches the gesture detector. A touch inside a
			// link box skips only the tap detector, so the swipe detector still sees it. Returning
			// false lets the WebView handle the event too.
			this.webView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (hyperLinkBoxes == null)
					{
						initHyperlinkBoxes();
					}
					boolean retValue = false;

					if ((hyperLinkBoxes == null || !htmlBoxesFinderHelper.hasAnyBoxContainEvent(hyperLinkBoxes, event)))
					{
						if (gestureDetector != null)
						{

							if (gestureDetector.onTouchEvent(event))
							{
								retValue = true;
							}

						}
					}

					if (!retValue && swipeController != null && swipeController.mGestureDetector != null)
					{
						retValue = swipeController.mGestureDetector.onTouchEvent(event);
					}

					return retValue;
				}
			});

			this.AttachAudioPlayer();
		}
	}

	/**
	 * Registers the listener and asks for "hyperlink" boxes only while the list is null.
	 * onConfigurationChanged clears the list so boxes are found again after the layout changes.
	 */
	private void initHyperlinkBoxes()
	{
		if (this.hyperLinkBoxes == null)
		{
			this.htmlBoxesFinderHelper.setHtmlBoxesFinderHelperListener(new HtmlBoxesFinderHelper.HtmlBoxesFinderHelperListener()
			{
				@Override
				public void onBoxesDetected(ArrayList<Rect> boxes, String elementName)
				{
					hyperLinkBoxes = boxes;
				}
			});
			this.htmlBoxesFinderHelper.findBoxes("hyperlink");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Interstitial adverts are reloaded on a configuration change, for example rotation.
		if (this.currentArticle != null && this.currentArticle.getContentType() == ContentType.interstitialAdvert)
		{
			this.currentArticle.startLoadingWithDisplayTarget(this, false, 0);
		}

		// Remove current hyperlink attributes
		this.hyperLinkBoxes = null;
	}

	// using this method for video actions
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back closes the fullscreen view when one is shown and consumes the key; every other case
		// goes to the base handler.
		boolean handled;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (event.isTracking() && !event.isCanceled())
			{
				if (this.mCustomView != null)
				{
					this.mReaderWebChromeClient.onHideCustomView();
					handled = true;
					break; // do not break if mCustomView ==null to allow normal
					// back working
				}
			}
		// Also reached by fall-through from the back key when no fullscreen view is shown, or when
		// the event was not tracked or was cancelled.
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	public class ReaderWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Backslashes are escaped first, then quotes, so the anchor stays inside the
			// single-quoted script string; an anchor it's becomes it\'s. While an anchor is set
			// and the URL does not end with it, the scroll restore below is skipped for that load.
			if (ArticleWebViewBase.this.anchorName != null && !url.endsWith(ArticleWebViewBase.this.anchorName))
			{
				Util.runJavaScript(view, "javascript:window.location='" + ArticleWebViewBase.this.anchorName.replace("\\", "\\\\").replace("'", "\\'") + "';");
			}
			else if (ArticleWebViewBase.this.scrollToPositionOnStart != 0)
			{
				// Content height is still 0 right after load, so this polls: first run after 50
				// ms, then every 20 ms until the height is positive. The timer is then cancelled,
				// as is any timer left from an earlier load.
				if (ArticleWebViewBase.this.scrollRestoreTimer != null)
				{
					ArticleWebViewBase.this.scrollRestoreTimer.cancel();
				}
				// The timer runs on its own thread, so each tick posts to the UI thread before
				// touching the WebView.
				final Timer timer = new Timer("ArticleWebViewHideTimer");
				ArticleWebViewBase.this.scrollRestoreTimer = timer;

				// schedule the timer for repeated command
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								int contentHeight = webView.getContentHeight();
								if (contentHeight > 0)
								{
									timer.cancel();
									if (ArticleWebViewBase.this.scrollToPositionOnStart != 0)
									{
										// Scrollable range is the scaled content height minus the
										// view height. With content 3000, scale 1.5 and view 1000,
										// the range is 3500, so a fraction of 0.4 scrolls to y =
										// 1400.
										float maxScroll = (contentHeight * webView.getScale()) - webView.getHeight();
										int y = (int) (scrollToPositionOnStart * maxScroll);
										webView.scrollTo(0, y);
									}
								}
							}
						});
					}
				}, 50, 20);
			}
		}

		/**
		 * Returns true to stop the WebView navigating and false to let it load the URL. Branches
		 * are tried in order: known article links, the three comment markers, advert links, then
		 * external links. Lookup lowercases the URL, so only lowercase keys in ArticleLinks can
		 * match.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean handled = true;
			if (currentArticle.ArticleLinks.containsKey(url.toLowerCase()))
			{
				ContentArticle.ArticleHtmlLink link = currentArticle.ArticleLinks.get(url.toLowerCase());
				handled = handleArticleLink(link);
			}
			else if (url.toLowerCase().contains("implerefacebookcomment") && VarsBase.socialMedia_Enabled && VarsBase.socialMedia_EnabledFacebook)
			{
				trackEventOfType("Facebook comment");
				Intent intent = new Intent();
				intent.setClass(ArticleWebViewBase.this, readerLibApplication.getFacebookCommentsClass());
				startActivity(intent);
			}
			else if (url.toLowerCase().contains("impleretwittercomment") && VarsBase.socialMedia_Enabled)
			{
				trackEventOfType("Twitter comment");
				Intent intent = new Intent();
				intent.setClass(ArticleWebViewBase.this, readerLibApplication.getTwitterCommentsClass());
				startActivity(intent);
			}
			else if (url.toLowerCase().contains("implerelinkedincomment") && VarsBase.socialMedia_Enabled)
			{
				trackEventOfType("LinkedIn comment");
				Intent intent = new Intent();
				intent.setClass(ArticleWebViewBase.this, readerLibApplication.getLinkedInCommentsClass());
				startActivity(intent);
			}
			else if (url.contains("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:") && VarsBase.enableAdverts)
			{
				// Everything before the advert prefix is dropped, then the prefix itself is
				// removed. A URL ending in the prefix followed by T opens T in a browser chooser.
				String s = url.substring(url.indexOf("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:"));
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(s.replace("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:", "")));
				startActivity(Intent.createChooser(browserIntent, "Select browser"));
			}
			else if (url.trim().toUpperCase().contains("EXTERNAL_LINK:"))
			{
				// The marker is matched case-insensitively, but the text after it keeps its
				// original case and is not trimmed.
				String s = url.substring(url.toUpperCase().indexOf("EXTERNAL_LINK:") + "EXTERNAL_LINK:".length());
				ArticleWebViewBase.this.trackEventExternalLinkClick(s);

				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(s));
				startActivity(Intent.createChooser(browserIntent, "Select browser"));
			}
			else
			{
				handled = false;
			}

			return handled;
		}

		/**
		 * Always returns true, so the WebView never loads the raw link URL, even when the target
		 * article or page is not found.
		 */
		public boolean handleArticleLink(ContentArticle.ArticleHtmlLink link)
		{

			switch (link.Type)
			{
			case ArticleHtmlLinkTypeIssueArticle:
				ContentFeed targetIssueFeed = ArticleWebViewBase.this.issueFeed;
				ContentArticle targetArticle = null;
				// An empty or null IssueUrl means the link points into the current issue;
				// otherwise the other issue is looked up by URL.
				if (link.IssueUrl != null && !link.IssueUrl.equals(""))
				{
					targetIssueFeed = ArticleWebViewBase.this.issueFeed.getDcsm().getContentFeed(link.IssueUrl);
				}

				if (targetIssueFeed != null)
				{
					targetArticle = targetIssueFeed.getIssueDcsm().getContentArticle(link.Url);
				}

				// Copies held in final variables so the listener below can capture them.
				final ContentFeed finalTargetIssueFeed = targetIssueFeed;
				final ContentArticle finalTargetArticle = targetArticle;

				// If either lookup fails, nothing opens and the click is not tracked. When they
				// succeed, the app-wide selection changes only as the transition actually opens.
				if (targetIssueFeed != null && targetArticle != null)
				{
					Intent intent = new Intent();
					intent.setClass(ArticleWebViewBase.this, readerLibApplication.getArticleWebViewClass());

					TransitionTarget target = new TransitionTarget(targetArticle, intent);
					TransitionHelper transitionHelper = new TransitionHelper(ArticleWebViewBase.this, target, false);
					transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener()
					{

						@Override
						public void onWillOpenTarget()
						{
							readerLibApplication.currentSelectedFeed = null;
							readerLibApplication.currentSelectedIssue = finalTargetIssueFeed;
							readerLibApplication.currentSelectedArticle = finalTargetArticle;
							trackEventLinkClick(link);
						}

						@Override
						public void onWillCancel()
						{
						}
					});
					transitionHelper.go();
				}
				break;

			case ArticleHtmlLinkTypeHttpSelf:
				// Self links load inside this same WebView.
				webView.loadUrl(link.Url);
				trackEventLinkClick(link);
				break;

			case ArticleHtmlLinkTypeHttpBlank:
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(link.Url));
				startActivity(Intent.createChooser(browserIntent, "Select browser"));
				ArticleWebViewBase.this.trackEventLinkClick(link);
				break;

			case ArticleHtmlLinkTypeCall:
				try
				{
					PackageManager pm = getPackageManager();
					int telephonyPermission = pm.checkPermission("android.permission.CALL_PHONE", getPackageName());
					// A call starts only when CALL_PHONE is granted and the device has telephony;
					// "tel:" is added if missing. Failures are swallowed, and the click is tracked
					// either way.
					if (telephonyPermission == PackageManager.PERMISSION_GRANTED && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
					{
						String phoneNo = link.Url;

						if (!phoneNo.startsWith("tel:"))
						{
							phoneNo = "tel:" + phoneNo;
						}

						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse(phoneNo));
						startActivity(callIntent);
					}
				}
				catch (Exception e)
				{

				}

				ArticleWebViewBase.this.trackEventLinkClick(link);

				break;

			case ArticleHtmlLinkTypeEmail:
				try
				{
					String mailTo = link.Url.trim();
					// The prefix check ignores case. Only the To address of the parsed mailto
					// reaches the intent, and any parse or launch failure is ignored before
					// tracking.
					if (!mailTo.toLowerCase().startsWith("mailto:"))
					{
						mailTo = "mailto:" + mailTo;
					}

					MailTo mt = MailTo.parse(mailTo);
					Intent emailIntent = readerLibApplication.createEmailIntent();

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
					startActivity(readerLibApplication.createEmailChooserIntent(emailIntent));
				}
				catch (Exception e)
				{

				}

				ArticleWebViewBase.this.trackEventLinkClick(link);
				break;

			case ArticleHtmlLinkTypeIssuePagePreview:
				int targetPageNo = -1;

				// PDF pages are used when the issue has any, the device is Lollipop or later, and
				// usePDFControlIfCan is set; otherwise image pages. Both paths open the page view
				// class.
				if (ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan)
				{
					ContentPDF targetContentPDF = null;

					if (ArticleWebViewBase.this.issueFeed != null && ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly() != null)
					{
						for (int i = 0; i < ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly().size(); i++)
						{
							ContentPDF compare = (ContentPDF) ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly().get(i);
							// URLs are compared ignoring case. The match's index in the paid-only
							// list becomes currentPage when the transition opens.
							if (compare.getUrl().equalsIgnoreCase(link.Url))
							{
								targetPageNo = i;
								targetContentPDF = (ContentPDF) ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly().get(i);
								break;
							}
						}
					}

					final int finalTargetPageNo = targetPageNo;
					final ContentPDF finalTargetContentPDF = targetContentPDF;

					if (finalTargetPageNo >= 0)
					{
						Intent intent = new Intent();
						intent.setClass(ArticleWebViewBase.this, readerLibApplication.getPageViewClass());

						TransitionTarget target = new TransitionTarget(finalTargetContentPDF, intent);
						TransitionHelper transitionHelper = new TransitionHelper(ArticleWebViewBase.this, target, false);
						transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener()
						{
							@Override
							public void onWillOpenTarget()
							{
								readerLibApplication.currentPage = finalTargetPageNo;
								ArticleWebViewBase.this.trackEventLinkClick(link);
							}

							@Override
							public void onWillCancel()
							{
							}
						});
						transitionHelper.go();
					}
				}
				else
				{
					ContentImagePage targetContentImagePage = null;

					if (ArticleWebViewBase.this.issueFeed != null && ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly() != null)
					{
						for (int i = 0; i < ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly().size(); i++)
						{
							ContentImagePage compare = (ContentImagePage) ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly().get(i);
							if (compare.getUrl().equalsIgnoreCase(link.Url))
							{
								targetPageNo = i;
								targetContentImagePage = (ContentImagePage) ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly().get(i);
								break;
							}
						}
					}

					final int finalTargetPageNo = targetPageNo;

					if (finalTargetPageNo >= 0)
					{
						Intent intent = new Intent();
						intent.setClass(ArticleWebViewBase.this, readerLibApplication.getPageViewClass());

						TransitionTarget target = new TransitionTarget(targetContentImagePage, intent);
						TransitionHelper transitionHelper = new TransitionHelper(ArticleWebViewBase.this, target, false);
						transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener()
						{
							@Override
							public void onWillOpenTarget()
							{
								readerLibApplication.currentPage = finalTargetPageNo;
								ArticleWebViewBase.this.trackEventLinkClick(link);
							}

							@Override
							public void onWillCancel()
							{
							}
						});
						transitionHelper.go();
					}
				}
				break;

			case ArticleHtmlLinkTypeGalleryImage:
				Log.e("ArticleHtmlLinkTypeGalleryImage", "ArticleHtmlLinkTypeGalleryImage");
				// The gallery opens only if the article has items, preselecting the linked image;
				// the click is tracked even when nothing opens.
				if (currentArticle.getGallery().getItems().size() > 0)
				{
					Intent intent = new Intent();
					intent.setClass(ArticleWebViewBase.this, readerLibApplication.getGalleryClass());
					intent.putExtra("DEFAULT_ITEM_URL", link.Url);
					intent.putExtra("ARTICLE_LOADED", true);
					startActivity(intent);
				}
				ArticleWebViewBase.this.trackEventLinkClick(link);
				break;

			case ArticleHtmlLinkTypeAudio:
				// The audio is looked up in the article's own content store before playing.
				ContentAudio contentAudioToPlay = currentArticle.getDcsm().getContentExternalAudio(link.Url);
				ArticleWebViewBase.this.PlayContentAudio(contentAudioToPlay);
				ArticleWebViewBase.this.trackEventLinkClick(link);
				break;
			}

			return true;
		}

	}

	@SuppressWarnings("deprecation")
	private float getPercentScrollPosition()
	{
		int contentHeight = webView.getContentHeight();
		int scrollY = webView.getScrollY();
		float maxScroll = (contentHeight * webView.getScale()) - webView.getHeight();
		if (maxScroll <= 0)
		{
			return 0;
		}
		return scrollY / maxScroll;
	}

	@Override
	protected void initializeData()
	{
		try
		{
			Util.getProgressDialog(ArticleWebViewBase.this);

			// The dialog is dismissed by onContentLoaded, onDownloadError or onPause.
			this.progressDialog = ProgressDialog.show(ArticleWebViewBase.this, "", "Loading...", true, false);

			// switchActivity -1 or 1 means a swipe to the previous or next content. currentArticle
			// is cleared so onContentLoaded treats the next load as the switch result.
			if (this.readerLibApplication.switchActivity == -1)
			{
				this.currentArticle = null;

				if (this.swipeController != null)
				{
					this.swipeController.loadPrevContent();
				}
			}
			else if (this.readerLibApplication.switchActivity == 1)
			{
				this.currentArticle = null;

				if (this.swipeController != null)
				{
					this.swipeController.loadNextContent();
				}
			}
			else
			{
				// The selected article is loaded only once; on later calls the dialog is just
				// dismissed.
				if (this.currentArticle == null)
				{
					this.currentArticle = this.readerLibApplication.currentSelectedArticle;
					this.currentArticle.FontSize(readerLibApplication.webViewFontSize);
					currentArticle.startLoadingWithDisplayTarget(this, false, 0);
				}
				else
				{
					dismissProgressDialog();
				}

				// The issue feed is loaded once; its load result yields pageToView.
				if (this.issueFeed == null)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ArticleWebViewBase.this.issueFeed = ArticleWebViewBase.this.readerLibApplication.currentSelectedIssue;
							ArticleWebViewBase.this.issueFeed.startLoadingWithDisplayTarget(ArticleWebViewBase.this, false, 0);
						}
					});
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure during setup leaves the screen the same way as the up button.
			upPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Both timers are cancelled so their threads stop and no queued task touches the WebView
		// after destroy.
		if (hideTimer != null)
		{
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}
		if (scrollRestoreTimer != null)
		{
			scrollRestoreTimer.cancel();
			scrollRestoreTimer = null;
		}

	}

	private static final String scrollPercentPosition = "scrollPercentPosition";

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The scroll fraction is saved only if init created the WebView, which it skips when no
		// issue is selected.
		outState.putString("From", this.getClass().getName());
		if (this.webView != null)
		{
			outState.putFloat(scrollPercentPosition, getPercentScrollPosition());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Video mode or a missing article simply finishes. Otherwise it returns to the enclosing
	 * section's article list. An issue becomes the selected issue with feed and article cleared; a
	 * feed becomes the selected feed while the issue is kept. Any other parent just finishes.
	 */
	private void upPressed()
	{
		if (this.loadedForVideoArticle || this.currentArticle == null)
		{
			finish();
		}
		else
		{
			ContentFeed newFeed = this.currentArticle.getEnclosingSectionFeed();
			if (newFeed != null && (newFeed.getContentType() == ContentType.issue || newFeed.getContentType() == ContentType.feed))
			{
				if (newFeed.getContentType() == ContentType.issue)
				{
					this.readerLibApplication.currentSelectedIssue = newFeed;
					this.readerLibApplication.currentSelectedFeed = null;
					this.readerLibApplication.currentSelectedArticle = null;
				}
				else
				{
					this.readerLibApplication.currentSelectedFeed = newFeed;
					this.readerLibApplication.currentSelectedArticle = null;
				}

				Intent intent = new Intent();
				intent.setClass(ArticleWebViewBase.this, readerLibApplication.getArticleListClass());
				startActivity(intent);

				overridePendingTransition(R.anim.slide_prev_enter, R.anim.slide_prev_exit);

				finish();
			}
			else
			{
				finish();
			}
		}
	}

	/**
	 * Does nothing while pageToView is negative, that is before the issue feed loaded or when no
	 * page matched. The WebView client is dropped first so page callbacks stop while leaving.
	 */
	private void goToPageView()
	{
		if (pageToView >= 0)
		{
			webView.setWebViewClient(null);
			if (issueFeed.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan)
			{
				final ContentPDF targetPage = (ContentPDF) issueFeed.getIssuePDFPagesArrayWithPaidOnly().get(pageToView);

				Intent intent = new Intent();
				intent.setClass(ArticleWebViewBase.this, this.readerLibApplication.getPDFViewClass());

				TransitionHelper th = new TransitionHelper(this, new TransitionTarget(targetPage, intent), true);
				th.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener()
				{
					@Override
					public void onWillOpenTarget()
					{
						// currentPage is set from the available-only list, which can give a
						// different index than pageToView from the paid-only list; it is left
						// unchanged when the page is absent there.
						int pageIndex = ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArray_AvailableOnly().indexOf(targetPage);
						if (pageIndex > -1)
						{
							ReaderLibApplicationBase.getInstance().currentPage = pageIndex;
						}
					}

					@Override
					public void onWillCancel()
					{
					}
				});
				th.go();
			}
			else
			{
				final ContentImagePage targetPage = (ContentImagePage) issueFeed.getIssuePagesArrayWithPaidOnly().get(pageToView);

				Intent intent = new Intent();
				intent.setClass(ArticleWebViewBase.this, this.readerLibApplication.getPageViewClass());

				TransitionHelper th = new TransitionHelper(this, new TransitionTarget(targetPage, intent), true);
				th.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener()
				{
					@Override
					public void onWillOpenTarget()
					{
						int pageIndex = ArticleWebViewBase.this.issueFeed.getIssuePagesArray_AvailableOnly().indexOf(targetPage);
						if (pageIndex > -1)
						{
							ReaderLibApplicationBase.getInstance().currentPage = pageIndex;
						}
					}

					@Override
					public void onWillCancel()
					{
					}
				});
				th.go();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		upPressed();
	}

	@Override
	public void onDownloadError(IContent content, Exception ex)
	{
		// The dialog is dismissed before the base class reports the error.
		dismissProgressDialog();
		super.onDownloadError(content, ex);
	}

	protected void onLoadingFailedCancelButton(IContent content)
	{
		upPressed();
	}

	@Override
	public void onContentLoaded(final IContent content)
	{
		// A pending issue-article link is tracked here because its enclosing contents are now
		// loaded, giving contentPath a full path.
		if (content == contentOfLinkWaitingForEnclosingFeedsToTrack)
		{
			switch (linkWaitingToTrack.Type)
			{
			case ArticleHtmlLinkTypeIssueArticle:
				this.readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(this.currentArticle, "Article",
						contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath());
				break;

			default:
				break;
			}

			contentOfLinkWaitingForEnclosingFeedsToTrack = null;
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The swipe controller gets the first chance; if it claims the content, nothing
				// else runs.
				if (ArticleWebViewBase.this.swipeController != null && ArticleWebViewBase.this.swipeController.checkContent(content))
				{
					return;
				}

				// After a swipe the article is null and switchActivity nonzero. The flag is reset,
				// and either the newly selected article loads or, with none, the article list
				// opens.
				if (ArticleWebViewBase.this.currentArticle == null && ArticleWebViewBase.this.readerLibApplication.switchActivity != 0)
				{
					ArticleWebViewBase.this.readerLibApplication.switchActivity = 0;
					if (ArticleWebViewBase.this.readerLibApplication.currentSelectedArticle == null)
					{
						Intent intent = new Intent();
						intent.setClass(ArticleWebViewBase.this, readerLibApplication.getArticleListClass());
						startActivity(intent);
						finish();
					}
					else
					{
						ArticleWebViewBase.this.currentArticle = ArticleWebViewBase.this.readerLibApplication.currentSelectedArticle;
						currentArticle.startLoadingWithDisplayTarget(ArticleWebViewBase.this, false, 0);
					}
				}
				else
				{
					if (content == ArticleWebViewBase.this.currentArticle)
					{
						WebSettings webSettings = webView.getSettings();
						webSettings.setSupportZoom(false);
						webSettings.setBuiltInZoomControls(true);

						if (ArticleWebViewBase.this.currentArticle.getContentType() == ContentType.interstitialAdvert)
						{
							webView.setVerticalScrollBarEnabled(false);
						}
						else
						{
							webView.setVerticalScrollBarEnabled(true);
						}

						currentArticle.getContentString();

						// The base URL is the content directory as a file URL, so relative image
						// and style paths in the HTML resolve from there.
						webView.loadDataWithBaseURL("file:///" + currentArticle.getDcsm().getContentDirectory(), currentArticle.getContentString(), "text/html", "utf-8", "");

						TextView articleListTopBar_txtFolderName = (TextView) topBar.findViewById(R.string.articleViewTopBar_txtArticleName);
						articleListTopBar_txtFolderName.setText(content.getTitle());

						if (ArticleWebViewBase.this.swipeController != null)
						{
							// Neighbours are looked up only after rendering, so later swipes know
							// what comes before and after.
							ArticleWebViewBase.this.swipeController.findNextPrevContent();
						}

						dismissProgressDialog();

						ReaderLibApplicationBase.getInstance().analyticsManager.trackPageViewWithContent(ArticleWebViewBase.this.currentArticle);
					}
					else if (content == ArticleWebViewBase.this.issueFeed)
					{
						// Same PDF-or-image choice as elsewhere, but URLs are compared
						// case-sensitively here. With no match, pageToView keeps its earlier
						// value, initially -1, and that value is still copied to currentPage.
						if (issueFeed.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan)
						{
							if (ArticleWebViewBase.this.issueFeed != null && ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly() != null)
							{
								cPDF = ArticleWebViewBase.this.issueFeed.getIssueDcsm().getContentPDFForArticle(currentArticle);
								if (cPDF != null)
								{
									for (int i = 0; i < ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly().size(); i++)
									{
										ContentPDF compare = (ContentPDF) ArticleWebViewBase.this.issueFeed.getIssuePDFPagesArrayWithPaidOnly().get(i);
										if (compare.getUrl().equals(cPDF.getUrl()))
										{
											pageToView = i;
											break;
										}
									}

									ArticleWebViewBase.this.readerLibApplication.currentPage = pageToView;
								}
							}
						}
						else
						{
							if (ArticleWebViewBase.this.issueFeed != null && ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly() != null)
							{
								cip = ArticleWebViewBase.this.issueFeed.getIssueDcsm().getContentImagePageForArticle(currentArticle);
								if (cip != null)
								{
									for (int i = 0; i < ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly().size(); i++)
									{
										ContentImagePage compare = (ContentImagePage) ArticleWebViewBase.this.issueFeed.getIssuePagesArrayWithPaidOnly().get(i);
										if (compare.getUrl().equals(cip.getUrl()))
										{
											pageToView = i;
											break;
										}
									}

									ArticleWebViewBase.this.readerLibApplication.currentPage = pageToView;
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// A fullscreen view is closed before the activity goes to the background.
		if (this.mCustomView != null)
		{
			this.mReaderWebChromeClient.onHideCustomView();
		}

		this.dismissProgressDialog();

		try
		{
			// WebView.onPause is called by reflection; every reflection failure is ignored, so
			// pausing the WebView is best effort.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(this.webView, (Object[]) null);
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
	}

	/**
	 * Issue-article links resolve their target the same way handleArticleLink does and start
	 * loading its enclosing contents; tracking finishes in onContentLoaded. Other types map to an
	 * action label and destination, tracked only when both are set, so self links have no entry
	 * here and go untracked.
	 */
	private void trackEventLinkClick(final ContentArticle.ArticleHtmlLink link)
	{
		this.linkWaitingToTrack = link;
		this.contentOfLinkWaitingForEnclosingFeedsToTrack = null;

		switch (this.linkWaitingToTrack.Type)
		{
		case ArticleHtmlLinkTypeIssueArticle:
			ContentFeed targetIssueFeed = this.issueFeed;
			if (link.IssueUrl != null && !link.IssueUrl.equals(""))
			{
				targetIssueFeed = this.issueFeed.getDcsm().getContentFeed(link.IssueUrl);
			}
			this.contentOfLinkWaitingForEnclosingFeedsToTrack = targetIssueFeed.getIssueDcsm().getContentArticle(link.Url);
			break;

		default:
			break;
		}

		if (this.contentOfLinkWaitingForEnclosingFeedsToTrack != null)
		{
			this.getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(this.contentOfLinkWaitingForEnclosingFeedsToTrack, ArticleWebViewBase.this);
		}
		else
		{
			String action = null;
			String linkDestination = null;

			switch (this.linkWaitingToTrack.Type)
			{
			case ArticleHtmlLinkTypeHttpBlank:
				action = "Hyperlink";
				linkDestination = this.linkWaitingToTrack.Url;
				break;

			case ArticleHtmlLinkTypeCall:
				action = "Call";
				linkDestination = this.linkWaitingToTrack.Url;
				break;

			case ArticleHtmlLinkTypeEmail:
				action = "Email";
				linkDestination = this.linkWaitingToTrack.Url;
				break;

			case ArticleHtmlLinkTypeIssuePagePreview:
				ContentImagePage page = this.readerLibApplication.currentSelectedIssue.contentImageForURL(this.linkWaitingToTrack.Url);
				action = "Print page";
				linkDestination = readerLibApplication.currentSelectedIssue.printPagePathWithContent(page);
				break;

			case ArticleHtmlLinkTypeGalleryImage:
				action = "Gallery";
				linkDestination = this.currentArticle.getGallery().imageNameForURL(this.linkWaitingToTrack.Url);
				break;

			case ArticleHtmlLinkTypeAudio:
				action = "Audio";
				// The audio title comes from the selected issue's content store, while playback
				// looked it up in the article's store.
				linkDestination = this.readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentExternalAudio(link.Url).getTitle();
				break;

			default:
				break;
			}

			if (action != null && linkDestination != null)
			{
				this.readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, action, linkDestination);
			}
		}
	}

	protected void trackEventOfType(String type)
	{
		// The event label is the type text and the destination is empty.
		this.readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, type, "");
	}

	protected void trackEventExternalLinkClick(String link)
	{
		// The raw external link text, as cut from the URL, is the destination.
		this.readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, "Hyperlink", link);
	}

	private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader()
	{
		if (this.contentsOnTheWayToRootLoader == null)
		{
			this.contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
		}

		return this.contentsOnTheWayToRootLoader;
	}

	/**
	 * Hosts fullscreen video from the page. It swaps the WebView out for the custom view container
	 * and restores it on hide or completion.
	 */
	public class ReaderWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{
		FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		/**
		 * This overload with a requested orientation does nothing; only the two-argument form
		 * below shows a custom view.
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback)
		{
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{

			// While one view is shown, a new one is refused at once through its callback.
			if (mCustomView != null)
			{
				callback.onCustomViewHidden();
			}
			else
			{
				// callback is even silly as FullScreen, logically coder need
				// know when fullScreen mode entered
				super.onShowCustomView(view, callback);

				// Shared audio is paused if playing and hidden so it does not play over the video.
				if (ArticleWebViewBase.this.readerLibApplication.sharedAudioPlayerView != null)
				{
					if (ArticleWebViewBase.this.readerLibApplication.sharedAudioPlayerView.getStatus() == AudioPlayerView.AudioPlayerStatus.Playing)
					{
						ArticleWebViewBase.this.readerLibApplication.sharedAudioPlayerView.Pause();
					}
					ArticleWebViewBase.this.readerLibApplication.sharedAudioPlayerView.Hide(true);
				}
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;

				mCustomViewContainer.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.bringToFront();
			}
		}

		@Override
		public void onHideCustomView()
		{
			// The null guard makes repeated calls harmless; onKeyUp, onPause and onCompletion all
			// call it.
			if (mCustomView != null)
			{
				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				mCustomView = null;
				mCustomViewContainer.setVisibility(View.GONE);
				mCustomViewCallback.onCustomViewHidden();
				webView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// When playback ends, the player is stopped and the WebView shown again.
			mp.stop();
			this.onHideCustomView();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// Returning false reports the error as unhandled, which makes a MediaPlayer call its
			// completion listener next.
			return false;
		}
	}
}

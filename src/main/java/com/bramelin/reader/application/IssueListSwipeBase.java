/*
 * Runs the swipeable issue-list screen. It finds its buttons, labels, progress bar and list view,
 * and keeps them hidden or disabled until the current root feed reports loaded. At that point it
 * wires the list and every button once on the UI thread, guarded by contentAdded. Highlighting a
 * tile rewrites the shared selection state in readerLibApplication. setupCurrentIssueButtons then
 * switches between purchase buttons and read buttons, based on billing and the user's access.
 * Cache progress for the selected issue arrives through onStatusUpdate, and a first-run dialog
 * stores the user's caching choice in private shared preferences.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.IssueListView;

import java.util.Timer;

/**
 * Acts as both the list view's listener and the base class's cache status listener; UI changes
 * made from these callbacks are posted to the UI thread before touching views.
 */
public class IssueListSwipeBase
	extends IssueListBase
	implements IssueListView.OnIssueListViewListener, IssueListBase.CacheIssueStatusListener {

	/**
	 * Preference key for whether the first-run caching dialog was answered; only the two extra
	 * dialog buttons set it, so the dialog can return until one of them is pressed.
	 */
	private static final String CACHE_INFO_WAS_SHOWN = "CacheInfoWasShown";

	protected IssueListView issueListView;
	protected ImageButton btnContent;
	protected ImageButton btnPageView;
	protected ImageButton btnBuyIssue;
	protected ImageButton btnSub1Month;
	protected ImageButton btnSub1Year;
	protected Button btnPurchaseWithUpsell;
	/**
	 * True once the current feed has been wired into the list and buttons; clearUI and onPause
	 * reset it so the next load wires everything again.
	 */
	protected boolean contentAdded = false;
	protected TextView labelIssueName;
	protected TextView labelIssueTeaser;
	/**
	 * Pixel size restored on the issue name label before each new title is shown; replaced from
	 * the label in clearUI, so 15 holds only until then.
	 */
	protected float issueNameDefaultFontSize = 15;

	protected ProgressBar statusProgressBar;
	protected TextView tvStatusInfo;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a 32-bit RGBA window surface with dithering before init looks up the views.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		init();
	};

	/**
	 * Hides and disables what depends on a loaded feed and clears the texts; each view is
	 * null-checked because a layout may lack it. Buy and subscribe buttons are left to
	 * setupCurrentIssueButtons.
	 */
	protected void clearUI()
	{
		contentAdded = false;
		if (issueListView != null)
			issueListView.setVisibility(View.INVISIBLE);

		if (btnContent != null) {
			btnContent.setEnabled(false);
			btnContent.setVisibility(View.INVISIBLE);
		}

		if (btnPageView != null) {
			btnPageView.setEnabled(false);
			btnPageView.setVisibility(View.INVISIBLE);
		}

		if (statusProgressBar != null) {
			statusProgressBar.setProgress(0);
			statusProgressBar.setVisibility(View.INVISIBLE);
		}

		if (tvStatusInfo != null) {
			tvStatusInfo.setText("");
		}
		if (labelIssueName != null) {
			labelIssueName.setText("");
			// getTextSize returns pixels, matching the COMPLEX_UNIT_PX used when titles are set
			// later; since init calls this before any title is set, it captures the layout's size.
			issueNameDefaultFontSize = labelIssueName.getTextSize();
		}
		if (labelIssueTeaser != null) {
			labelIssueTeaser.setText("");
		}
	}

	@Override
	protected void initializeData() {
		// Clearing before the base reload keeps a stale list hidden until the new feed reports
		// loaded and rewires it.
		clearUI();
		super.initializeData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Looks up every view, labels and hides the purchase buttons, disables all buttons and
	 * registers for cache status; buttons stay disabled until onContentLoaded enables them.
	 */
	public void init() {

		attachCacheIssueStatusListener(this);

		btnContent = (ImageButton)findViewById(R.string.btnContentViewId);
		btnPageView = (ImageButton)findViewById(R.string.btnPageViewId);

		btnBuyIssue = (ImageButton)findViewById(R.string.btnBuyIssueId);
		btnSub1Month = (ImageButton)findViewById(R.string.btnBuy1MonthSubId);
		btnSub1Year = (ImageButton)findViewById(R.string.btnBuy1YearSubId);
		btnPurchaseWithUpsell = (Button)findViewById(R.string.btnPurchaseWithUpsellId);

		if (btnBuyIssue != null)
		{
			TextView tv = (TextView)btnBuyIssue.findViewById(R.string.btnBuyTextView);
			if(tv != null)
			{
				tv.setText("Buy");
			}
			// Purchase buttons stay hidden until setupCurrentIssueButtons finds that the current
			// issue must be bought and has a product id.
			btnBuyIssue.setVisibility(View.GONE);
		}

		if (btnSub1Month != null)
		{
			TextView tv = (TextView)btnSub1Month.findViewById(R.string.btnBuyTextView);
			if(tv != null)
			{
				tv.setText("Subscribe");
			}
			btnSub1Month.setVisibility(View.GONE);
		}

		if (btnSub1Year != null)
		{
			TextView tv = (TextView)btnSub1Year.findViewById(R.string.btnBuyTextView);
			if(tv != null)
			{
				tv.setText("Subscribe");
			}
			btnSub1Year.setVisibility(View.GONE);
		}

		statusProgressBar = (ProgressBar) findViewById(R.string.statusProgressId);
		tvStatusInfo = (TextView) findViewById(R.string.statusInfoId);

		if (btnContent != null)
			btnContent.setEnabled(false);

		if (btnPageView != null)
			btnPageView.setEnabled(false);

		if (btnBuyIssue != null)
			btnBuyIssue.setEnabled(false);
		if (btnSub1Month != null)
			btnSub1Month.setEnabled(false);
		if (btnSub1Year != null)
			btnSub1Year.setEnabled(false);
		issueListView = (IssueListView)findViewById(R.string.issueListViewId);
		labelIssueName = (TextView)findViewById(R.string.txtIssueNameId);
		labelIssueTeaser = (TextView)findViewById(R.string.txtIssueTeaserId);
		// Records the orientation at creation in shared application state.
		readerLibApplication.CurrentOrientation = getResources().getConfiguration().orientation;
		clearUI();
	}

	/**
	 * Shows the dialog only if it was never answered, caching is off, and no other alertDialog is
	 * showing. The neutral button keeps caching off and the negative button turns it on; both mark
	 * the dialog as answered.
	 */
	protected void showCacheInfoIfNeeded() {
		Boolean cacheInfoWasShown = getCacheInfoWasShown();
		if (!cacheInfoWasShown && !readerLibApplication.getCacheIssues() && (alertDialog == null || !alertDialog.isShowing())) {
			// show alert with enable/disable caching info if it's first run
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertBuilder = getAlertDialogBuilderWithSimpleOk(getString(R.string.cacheInfoAlert));
					alertBuilder.setNeutralButton(R.string.cacheInfoTurnOffButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface aDialog, int aItem) {
							readerLibApplication.setCacheIssues(false);
							setCacheInfoWasShow(true);
						}
					});
					alertBuilder.setNegativeButton(R.string.cacheInfoCancelButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface aDialog, int aItem) {
							readerLibApplication.setCacheIssues(true);
							setCacheInfoWasShow(true);
						}
					});
					// Kept in the shared alertDialog field so the isShowing check above stops a
					// second dialog from stacking on a later call.
					alertDialog = alertBuilder.create();
                    alertDialog.show();
				}
			});
		}
	}

	private void setCacheInfoWasShow(boolean value) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putBoolean(CACHE_INFO_WAS_SHOWN, value);
		// commit writes synchronously, so the flag is stored before the click handler returns.
		e.commit();
	}

	private Boolean getCacheInfoWasShown() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getBoolean(CACHE_INFO_WAS_SHOWN, false);
	}

	private SharedPreferences getSharedPreferences() {
		// One app-wide private file, so the flag is shared by every activity reading this name.
		return getBaseContext().getApplicationContext().getSharedPreferences("APP_SETTINGS_CACHE", Context.MODE_PRIVATE);
	}

	/**
	 * Called for any loaded content: analytics fire on each root feed load, but wiring happens
	 * only for the current feed and only once per contentAdded reset.
	 */
	public void onContentLoaded(final IContent content) {
		showCacheInfoIfNeeded();

		if (content.getContentType() == ContentType.rootfeed) {
			ReaderLibApplicationBase.getInstance().analyticsManager.trackSelectIssueViewPageView();
		}

		// Quick pre-check so unrelated or repeated loads don't post a runnable at all.
		if(content == currentAtomFeed && !contentAdded)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					// need to redo check in this thread because there may be another thread calling later who will resume to here!!
					if(content == currentAtomFeed && !contentAdded)
					{
						contentAdded = true;
						readerLibApplication.setCacheCleared(false);
						// Copies the downloaded value into updated and persists it for this feed.
						currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());
						currentAtomFeed.syncContentObjectWithDatabase();//set updated for this issue list property
						// Restores the previously selected position and makes this activity the
						// list's listener.
						issueListView.Init(currentAtomFeed, readerLibApplication.currentSelectedIssueId, IssueListSwipeBase.this, getCoverTileSiz());
						issueListView.setVisibility(View.VISIBLE);
						if (btnContent != null) {
							btnContent.setEnabled(true);
							btnContent.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
									startActivity(i);
									trackAccessToIssue(readerLibApplication.currentSelectedIssue);
								}
							});
						}

						if (btnPageView != null) {
							btnPageView.setEnabled(true);
							btnPageView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// User wants to view issue page view by clicking on PAGEVIEW button
									if (VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										startPDFView();
									} else {
										startPageView();
									}
								}
							});
						}
						if (btnBuyIssue != null) {
							btnBuyIssue.setEnabled(true);
							btnBuyIssue.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Each purchase handler reads the product id at click time
									// from whatever issue is selected then, so listeners attached
									// once stay correct as the selection changes. Without network
									// a dialog is shown; without billing support the click does
									// nothing.
									if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
										String productToBuy = readerLibApplication.currentSelectedIssue.getSingleIssueProductId();
										Log.d("BILLING", "buying: " + productToBuy);

										if (isProductsManagerAvailable() && getProductsManager().isBillingSupported()) {
											getProductsManager().buyProduct(IssueListSwipeBase.this, productToBuy);
										}
									} else {
										showPurchaseNetworkUnavailableDialog();
									}
								}
							});
						}
						if (btnSub1Month != null) {
							btnSub1Month.setEnabled(true);
							btnSub1Month.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
										String productToBuy = readerLibApplication.currentSelectedIssue.get1MonthSubProductId();
										Log.d("BILLING", "buying: " + productToBuy);

										if (isProductsManagerAvailable() && getProductsManager().isBillingSupported()) {
											getProductsManager().buyProduct(IssueListSwipeBase.this, productToBuy);
										}
									} else {
										showPurchaseNetworkUnavailableDialog();
									}
								}
							});
						}
						if (btnSub1Year != null) {
							btnSub1Year.setEnabled(true);
							btnSub1Year.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
										String productToBuy = readerLibApplication.currentSelectedIssue.get1YearSubProductId();
										Log.d("BILLING", "buying: " + productToBuy);

										if (isProductsManagerAvailable() && getProductsManager().isBillingSupported()) {
											getProductsManager().buyProduct(IssueListSwipeBase.this, productToBuy);
										}
									} else {
										showPurchaseNetworkUnavailableDialog();
									}
								}
							});
						}
						if (btnPurchaseWithUpsell != null) {
							btnPurchaseWithUpsell.setEnabled(true);
							btnPurchaseWithUpsell.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									runPurchaseWithUpsell();
								}
							});
						}

						// The old status timer is destroyed first so only one polls; with caching
						// off, the status UI is cleared and any running cache job is stopped
						// instead.
						destroyTimer(timerCacheIssueStatus);
						if (readerLibApplication.getCacheIssues()) {
							timerCacheIssueStatus = new Timer("IssueList_timerCacheIssueStatus");
							startCacheTimer();
						}
						else {

							if (statusProgressBar != null) {
								statusProgressBar.setProgress(0);
								statusProgressBar.setVisibility(View.INVISIBLE);
							}

							tvStatusInfo.setText("");

							readerLibApplication.cacheIssueManager.stopCachingIssue("onContentLoaded");
						}

						// The list is ready, so any progress dialog still showing is dismissed.
						dismissProgressDialog();
						setTestDevice();
					}
				}
			});
		};
	}

	/**
	 * Shows a loading dialog and starts loading the selected issue. When it finishes, the upsell
	 * activity opens on the UI thread with a transition that targets the article list. A load that
	 * completes after another issue was selected fails the identity check and is dropped. Errors
	 * go to onDownloadError, which dismisses the dialog.
	 */
	private void runPurchaseWithUpsell() {
		showProgressDialog("", "Loading...");
		final Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
		final TransitionTarget tt = new TransitionTarget(readerLibApplication.currentSelectedIssue, i);
		final TransitionHelper th = new TransitionHelper(this, tt, false);
		readerLibApplication.currentSelectedIssue.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {

			@Override
			public void onDownloadError(final IContent content, Exception ex) {
				IssueListSwipeBase.this.onDownloadError(content, ex);
			}

			@Override
			public void onContentLoaded(IContent content) {
				synchronized (readerLibApplication.currentSelectedIssue) {
					if (content == readerLibApplication.currentSelectedIssue) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								startUpsellActivity(th);
							}
						});
					}
				}
			}
		}, true, 0);

	}

	@Override
	public void onDownloadError(final IContent content, Exception ex) {
		// Dismissing first keeps the loading dialog from runPurchaseWithUpsell from staying up
		// after a failed load.
		dismissProgressDialog();
		super.onDownloadError(content, ex);
	}

	/**
	 * Acts only when the tapped tile is already the current issue. An upsell button that is
	 * showing wins; otherwise a text-only issue opens the article list, and any other type opens
	 * the page view unless a captive alert is showing.
	 */
	@Override
	public void onSelectedItemClicked(int aPosition, IContent aContent) {
		// Positions index the paid-only array, the same list onHighlitedItemChanged reads, so both
		// callbacks resolve the same issue.
		IContent selectedIssueCandidate = currentAtomFeed.getAtomArrayWithPaidOnly().get(aPosition);
		if (readerLibApplication.currentSelectedIssue == selectedIssueCandidate) {
			ContentFeed cfSelectedIssueCandidate = (ContentFeed) selectedIssueCandidate;
			if (btnPurchaseWithUpsell != null && btnPurchaseWithUpsell.getVisibility() == View.VISIBLE) {
				runPurchaseWithUpsell();
			}else if(cfSelectedIssueCandidate.getIssueType() == ContentFeed.IssueType.textOnly)
			{
				Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
				startActivity(i);
			} else if (!showingCaptiveAlert) {
				// User has clicked on already selected and downloaded tile ->  we should run issue page view
				if (VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					startPDFView();
				} else {
					startPageView();
				}
			}

			// Access is tracked for every branch, including a purchase start or a blocked page
			// view.
			trackAccessToIssue(readerLibApplication.currentSelectedIssue);
		}
	}

	@Override
	public void onSelectedItemChanged(int aPosition, IContent aContent) {
		currentIndex = aPosition;
		System.gc();
		// The base caching step runs first; the override then relabels the title.
		startCachingIssue(aPosition);
	}

	@Override
	protected void startCachingIssue(int newIndex) {
		super.startCachingIssue(newIndex);

		TextView lblIssueName = (TextView)findViewById(R.string.txtIssueNameId);
		// Reset to the stored default size before setting the new title.
		lblIssueName.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueNameDefaultFontSize);
		lblIssueName.setText(readerLibApplication.currentSelectedIssue.getTitle());
	}

	/**
	 * Moving to a different issue stops its caching and frees its contents before the selection is
	 * replaced. Example: highlight moves from position 2 to 3, so issue 2 is released and
	 * currentSelectedIssueId becomes 3. On the first highlight nothing is selected yet, so nothing
	 * is released.
	 */
	@Override
	public void onHighlitedItemChanged(int aPosition, IContent aContent) {
		IContent selectedIssueCandidate = currentAtomFeed.getAtomArrayWithPaidOnly().get(aPosition);

		if(readerLibApplication.currentSelectedIssue != selectedIssueCandidate && readerLibApplication.currentSelectedIssue != null)
		{
			readerLibApplication.cacheIssueManager.stopCachingIssue("IssueListSwipeBase");
			readerLibApplication.currentSelectedIssue.removeIssueContents();
		}
		// Feed and article selections are cleared so reading restarts inside the new issue.
		readerLibApplication.currentSelectedIssue = (ContentFeed)selectedIssueCandidate;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;//restart before next reading

		readerLibApplication.currentSelectedIssueId = aPosition;

		TextView lblIssueName = (TextView)findViewById(R.string.txtIssueNameId);
		lblIssueName.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueNameDefaultFontSize);
		lblIssueName.setText(selectedIssueCandidate.getTitle());

		TextView labelIssueTeaser = (TextView)findViewById(R.string.txtIssueTeaserId);
		if (labelIssueTeaser != null) {
			String summary = selectedIssueCandidate.getSummary();
			// A null summary becomes empty so the label clears instead of keeping the previous
			// teaser.
			if (summary == null)
				summary = "";

			labelIssueTeaser.setText(summary);
		}

		setupCurrentIssueButtons();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Buttons are recomputed on each start and resume, since access may have changed while the
		// screen was away.
		setupCurrentIssueButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isProductsManagerAvailable()) {
			// Registering as observer lets OnOwnedProductsChanged and OnProductStateChanged
			// recompute the buttons once the access refresh reports back.
			getProductsManager().registerProductsManagerObserver(this);
			readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
		}

		setupCurrentIssueButtons();
	}

	/**
	 * Subclass hook run before any visibility is decided; empty by default.
	 */
	protected void rearrangeCurrentIssueButtons(){};

	/*
	Issue list buttons have two states:
	1. BUY + SUB buttons - visible if in-app billing is enabled and the user has no access to the current issue
	2. READ + VIEW buttons - visible otherwise
	 */
	protected void setupCurrentIssueButtons()
	{
		// issue list buttons setup is related TO CURRENT ISSUE so currentSelectedIssue has to be != null
		if (readerLibApplication.currentSelectedIssue != null)
		{
			rearrangeCurrentIssueButtons();

			// With billing disabled this result is ignored and the read buttons are always used.
			Boolean hasAccessToCurrentIssue = readerLibApplication.userHasAccessToCurrentIssue();

			// -->  Buy/Sub buttons are visible only if SKU exists and if it's not free or included in other SUB
			if (VarsBase.isInAppBillingEnabled && !hasAccessToCurrentIssue) {
				if (btnContent != null){
					btnContent.setVisibility(View.GONE);
				}
				if(btnPageView != null){
					btnPageView.setVisibility(View.GONE);
				}
				if (btnPurchaseWithUpsell != null) {
					// Each purchase button is shown only if the issue has the matching product id;
					// a null id hides it.
					String skuToBuy = readerLibApplication.currentSelectedIssue.getSingleIssueProductId();
					if (skuToBuy != null) {
						btnPurchaseWithUpsell.setVisibility(View.VISIBLE);
					} else {
						btnPurchaseWithUpsell.setVisibility(View.GONE);
					}
				}
				if (btnBuyIssue != null){
					String skuToBuy = readerLibApplication.currentSelectedIssue.getSingleIssueProductId();
					if (skuToBuy != null) {
						btnBuyIssue.setVisibility(View.VISIBLE);
					} else {
						btnBuyIssue.setVisibility(View.GONE);
					}
				}
				if(btnSub1Month != null){
					String skuToBuy = readerLibApplication.currentSelectedIssue.get1MonthSubProductId();
					if (skuToBuy != null) {
						btnSub1Month.setVisibility(View.VISIBLE);
					} else {
						btnSub1Month.setVisibility(View.GONE);
					}
				}
				if(btnSub1Year != null){
					String skuToBuy = readerLibApplication.currentSelectedIssue.get1YearSubProductId();
					if (skuToBuy != null) {
						btnSub1Year.setVisibility(View.VISIBLE);
					} else {
						btnSub1Year.setVisibility(View.GONE);
					}
				}
			}

			// -->  View/Page Read buttons visible only if issue is available
			// --> page view button is HIDDEN for text only issues
			// --> content button is HIDDEN for page only issues
			else {
				if(btnPageView != null)
				{
					// Example: a pageOnly issue shows page view and hides content, a textOnly
					// issue shows content and hides page view, and any other type shows both.
					btnPageView.setVisibility(readerLibApplication.currentSelectedIssue.getIssueType() != ContentFeed.IssueType.textOnly ? View.VISIBLE : View.GONE);
				}
				if (btnContent != null) {
					btnContent.setVisibility(readerLibApplication.currentSelectedIssue.getIssueType() == ContentFeed.IssueType.pageOnly ? View.GONE : View.VISIBLE);
				}

				if (btnBuyIssue != null)
					btnBuyIssue.setVisibility(View.GONE);
				if (btnSub1Month != null)
					btnSub1Month.setVisibility(View.GONE);
				if (btnSub1Year != null)
					btnSub1Year.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void OnOwnedProductsChanged() {
		super.OnOwnedProductsChanged();
		setupCurrentIssueButtons();
	}

	@Override
	protected void onPause ()
	{
		// Frees list resources, stops both timers and resets contentAdded, so a load reported
		// after resuming wires the list again.
		super.onPause();

		if(issueListView != null)
		{
			issueListView.releaseResources();
		}

		destroyTimer(timerCacheIssueStatus);
		destroyTimer(timerStartCachingIssue);
		contentAdded = false;
		dismissProgressDialog();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.issuelist;
	}

	@Override
	public void onStatusUpdate(final CacheIssueManager.CacheIssueManagerStatus status)
	{
		// Posting through the progress bar runs the view updates on the UI thread.
		statusProgressBar.post(new Runnable() {
			@Override
			public void run() {
				// Only a caching status whose URL matches the selected issue is shown; anything
				// else clears the bar and the text.
				if(status.isCaching
						&& readerLibApplication.currentSelectedIssue != null
						&& status.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl()))
				{
					// A negative percent or exactly 1.0 hides the bar; the progress is still set
					// below.
					if(status.percent < 0 || status.percent == 1.0f) {
						statusProgressBar.setVisibility(View.GONE);
					}
					else {
						statusProgressBar.setVisibility(View.VISIBLE);
					}

					tvStatusInfo.setText(status.statusStr);

					// status.percent goes from 0 to 1 - value of 1 we parse to 100 so progressbar will change its value on screen
					statusProgressBar.setProgress((int) (status.percent*100));

				}
				else
				{
					statusProgressBar.setProgress(0);
					statusProgressBar.setVisibility(View.GONE);
					tvStatusInfo.setText("");
				}
			}
		});
	}

	@Override
	public void OnProductStateChanged(String productId, boolean isProductAvailable) {
		super.OnProductStateChanged(productId, isProductAvailable);
		Log.d(TAG, "OnProduct state change product: " + productId + " isproductavailable: " + isProductAvailable);

		// A product change can grant or revoke access, so the buttons are recomputed.
		setupCurrentIssueButtons();
	}
}

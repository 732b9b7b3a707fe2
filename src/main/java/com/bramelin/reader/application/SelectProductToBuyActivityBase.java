/*
 * Shows an upsell page for one paid issue in a WebView, and turns taps on the page's links into
 * purchases, gallery views or browser launches. onCreate finds the issue feed that matches the URL
 * passed in the launching intent. initializeData then loads either the issue's Google Play upsell
 * article, which finishes asynchronously in onContentLoaded, or a bundled HTML template with the
 * title and prices filled in. The WebView client maps "bramelin:" links to product ids and starts
 * a purchase through the products manager, recording the product in currentProductId. When the
 * billing layer reports a state change, OnProductStateChanged clears that id and reloads the issue
 * feed, and onContentLoaded then closes the activity and runs any pending transition.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.TransitionHelper;

import java.io.IOException;
import java.util.ArrayList;

public class SelectProductToBuyActivityBase extends ReaderActivityBase implements IDownloadedContentLoader
{
	/**
	 * Link targets in the upsell page use the "bramelin:" scheme; shouldOverrideUrlLoading turns
	 * them into product purchases.
	 */
	public static final String UPSELL_ISSUE_URL = "bramelin:UPSELL_ISSUE_URL";
	/**
	 * This has the same value as CURRENT_PRODUCT_ID, which is what shouldOverrideUrlLoading
	 * compares link targets against to close the page.
	 */
	public static final String UPSELL_ACTION_CANCEL = "bramelin:cancel";
	public static final String UPSELL_ACTION_BUYISSUE = "bramelin:buyissue";
	public static final String UPSELL_ACTION_BUY1MONTHSUB = "bramelin:buysubscriptionmonthly";
	public static final String UPSELL_ACTION_BUY1YEARSUB = "bramelin:buysubscriptionannual";
	
	
	/**
	 * A link target equal to this, ignoring case, closes the activity instead of starting a
	 * purchase.
	 */
	private static final String CURRENT_PRODUCT_ID = "bramelin:cancel";
	private WebView webView;
	/**
	 * The paid issue whose URL matched the intent extra; it stays null when nothing matched.
	 */
	private ContentFeed issueFeed = null;
	/**
	 * Set only when the issue has a Google Play upsell article. While it is non-null, link
	 * handling goes through the article's link map.
	 */
	private ContentArticle upsellArticle = null;
	/**
	 * The product whose purchase is in progress. It is set just before buyProduct and cleared in
	 * OnProductStateChanged, and while it is set initializeData does not reload the page.
	 */
	private String currentProductId = null;	
	
	private TransitionHelper transitionHelper = null;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		readerLibApplication.analyticsManager.trackUpsellViewPageVIew();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// When the activity comes back while a purchase is pending, the progress dialog is shown
		// again; onPause dismisses it.
		if (currentProductId != null)
		{
			showProgressDialog("", "Processing transaction");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		transitionHelper = readerLibApplication.transitionHelper;
		
		setContentView(getLayoutResId());
		String issueUrl = null;
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(UPSELL_ISSUE_URL)) 
        {
        	issueUrl = (String) getIntent().getExtras().getString(UPSELL_ISSUE_URL);
        }

        // Find the paid issue matching the requested URL
        loop:
        if (issueUrl != null)
        {
        	if (readerLibApplication.rootFeed != null){
	        	ArrayList<IContent> issueList = readerLibApplication.rootFeed.getAtomArrayWithPaidOnly();
	        	for(IContent feed : issueList){
	        		if (feed.getUrl().equalsIgnoreCase(issueUrl) && feed.getContentType() == ContentType.issue){
	        			issueFeed = (ContentFeed)feed;
	        			// The labelled break leaves the whole if block, so the search stops at the
	        			// first issue whose URL matches ignoring case.
	        			break loop;
	        		}
	        	}
        	}else{ 
        		// With no root feed the activity is finished, but the rest of onCreate still runs.
        		finish();
        	}
        }
        
        webView = (WebView) findViewById(R.string.selectProductToBuy_WebViewId);
        if (webView != null)
        {
        	webView.setWebViewClient(new ReaderWebViewClient());
        }
        
        WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setBlockNetworkImage(false);
		webSettings.setAllowFileAccess(true);
		// File URLs may be loaded, but scripts in them may not reach other file or web origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		
		// Application cache limit, in bytes.
		webSettings.setAppCacheMaxSize(2000000);
		webSettings.setNeedInitialFocus(false);
		
		webSettings.setSupportMultipleWindows(true);
        
        Button cancelButton = (Button) findViewById(R.string.selectProductToBuy_cancelButtonId); 
        if (cancelButton != null)
        {
        	cancelButton.setOnClickListener(new View.OnClickListener() 
        	{            	
    			public void onClick(View v) 
    			{
    				finish();
    			}
    		}); 
        }      
	}
	
	@Override
	public void selectItem(Content issue) 
	{
		super.selectItem(issue);
		// Clears the app-wide feed and article selection before opening the article list class and
		// closing this page.
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());					
		startActivity(i);
		finish();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		dismissProgressDialog();
	}
		
	@Override
	protected void initializeData() 
	{
		// Skipped while a purchase is pending, so the page is not reloaded in the middle of the
		// billing flow.
		if ( (issueFeed != null) && (this.currentProductId == null)) 
		{
			if (issueFeed.Upsell_GooglePlay != null)
			{
				Util.getProgressDialog(this);
				// This dialog stays up until onContentLoaded receives the upsell article.
				progressDialog = ProgressDialog.show(this, "", "Loading...", true, false);
				upsellArticle = issueFeed.Upsell_GooglePlay;
				upsellArticle.FontSize(FontSize.FontSizeMedium);
				// Loading is asynchronous with this activity as the display target, so completion
				// arrives in onContentLoaded.
				upsellArticle.startLoadingWithDisplayTarget(this,false,0);				
			}
			else
			{
				String html = "";
				try 
				{
					// If reading fails, html stays empty, so the replacements below match nothing
					// and a blank page is loaded.
					html = ReaderLibApplicationBase.LoadStringFromAsset("Upsell.html");
				} catch (IOException e) 
				{
					Log.d(TAG, "Error: " + e.getMessage());
					e.printStackTrace();
				}
				
				// The title comes from the application's currentSelectedIssue, not from issueFeed.
				html = html.replaceAll("<bramelin:issueTitle>", readerLibApplication.currentSelectedIssue.getTitle());
				html = html.replaceAll("<bramelin:issuePrice>", String.valueOf(VarsBase.singleIssuePrice));
				html = html.replaceAll("<bramelin:annualSubPrice>", String.valueOf(VarsBase.annualSubscriptionPrice));
				
				String mime = "text/html";
				String encoding = "utf-8";
				// Using the asset root as the base URL lets relative links in the template resolve
				// to bundled assets.
				webView.loadDataWithBaseURL("file:///android_asset/", html, mime, encoding, null);
			}
		}
	}
	
	protected void ShowAlert(Context ctx, String message)
	{
		AlertDialog dlg = null;
		if (dlg == null || !dlg.isShowing())
		{
		    // The Ok button has an empty handler, so pressing it only closes the dialog.
		    dlg = new AlertDialog.Builder(ctx)
		    .setTitle("Billing Service")
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setMessage(message)
		    .setNegativeButton("Ok", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int whichButton) 
		        {
		        }
		    })
		    .create();
		    dlg.show();
		}
	}
	
	@Override
    public int  getLayoutResId()
    {
    	return R.layout.selectproducttobuy;
    }
	
	@Override
	public void finish()
	{
		super.finish();
		// The same exit animation is passed for both the incoming and the outgoing activity.
		overridePendingTransition(R.anim.upsell_exit, R.anim.upsell_exit);
	}

	public class ReaderWebViewClient extends WebViewClient
	{		
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			String linkUrl = url;
			
			// With an upsell article, the tapped URL is looked up in the article's link map and
			// replaced by its mapped target. A missing or empty target swallows the tap. For
			// example, a key mapped to "bramelin:buyissue" starts the single-issue purchase.
			if (upsellArticle != null)
			{
				if (upsellArticle.ArticleLinks.containsKey(url))
				{
					linkUrl = upsellArticle.ArticleLinks.get(url).Url;
				}
			
				if ( (linkUrl == null) || (linkUrl.length() == 0))
				{
					return true;
				}
			}
			
			if (linkUrl.equalsIgnoreCase(SelectProductToBuyActivityBase.CURRENT_PRODUCT_ID))
			{
				finish();
			}
			else
			{
				// Every branch below needs the network; when offline, a tap shows the network
				// dialog instead.
				if (readerLibApplication.isNetworkAvailable())
				{
					if (linkUrl.startsWith("bramelin:"))
					{
						String productId = null;
						// Only these three action strings map to product ids, and each id is read
						// from the issue feed.
						if (linkUrl.equalsIgnoreCase(UPSELL_ACTION_BUYISSUE))
						{
							productId = issueFeed.getSingleIssueProductId();
						}
						else
						{
							if (linkUrl.equalsIgnoreCase(UPSELL_ACTION_BUY1MONTHSUB))
							{
								productId = issueFeed.get1MonthSubProductId();
							}
							else
							{
								if (linkUrl.equalsIgnoreCase(UPSELL_ACTION_BUY1YEARSUB))
								{
									productId = issueFeed.get1YearSubProductId();
								}
							}
						}
						// Any "bramelin:" action other than the three buy actions also lands here.
						if (productId == null)
						{
							ShowAlert(SelectProductToBuyActivityBase.this, "Requested product is not defined for current issue!");
						}
						else
						{
							// Checks run in order: billing support first, then subscription
							// support for subscription ids. Each failure shows an alert and
							// consumes the tap.
							if (getProductsManager().isBillingSupported() == false)
							{
								SelectProductToBuyActivityBase.this.ShowAlert(SelectProductToBuyActivityBase.this, "Billing Service not available!");
								return true;
							}

							if (BillingService.isSubscriptionProductId(productId) && (getProductsManager().areSubscriptionProductsSupported() == false))
							{
								SelectProductToBuyActivityBase.this.ShowAlert(SelectProductToBuyActivityBase.this, "Subscriptions not supported!");
								return true;
							}
							
							// Reached only once both checks pass, so the analytics count only
							// purchases that were actually sent to billing.
							readerLibApplication.analyticsManager.trackPurchaseInitiated();
							
							// Recorded before buyProduct so that onStart and OnProductStateChanged
							// recognise the pending purchase.
							currentProductId = productId;
							getProductsManager().buyProduct(SelectProductToBuyActivityBase.this, productId);
						}
					}
					else
					{
						if (upsellArticle != null)
						{
							// Other links are looked up by their lower-cased URL, unlike the
							// exact-case lookup above.
							ContentArticle.ArticleHtmlLink link = upsellArticle.ArticleLinks.get(url.toLowerCase());
							
							if (link.Type == ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeGalleryImage)
							{
								// The gallery opens only when the article has items, and the
								// link's target becomes the starting item.
								if(upsellArticle.getGallery().getItems().size() > 0)
								{
									readerLibApplication.currentSelectedArticle = upsellArticle;
									Intent intent = new Intent();
					                intent.setClass(SelectProductToBuyActivityBase.this, readerLibApplication.getGalleryClass());
					                intent.putExtra("DEFAULT_ITEM_URL", link.Url);
					                startActivity(intent);
								}
							}
							else
							{
								ReaderLibApplicationBase.showBrowserActivityWithURL(url, SelectProductToBuyActivityBase.this);
							}				
						}
						else
						{
							ReaderLibApplicationBase.showBrowserActivityWithURL(url, SelectProductToBuyActivityBase.this);
						}
					}
				}
				else
				{
					showPurchaseNetworkUnavailableDialog();
				}
			}
			
			// Returning true stops the WebView from loading any link itself.
			return true;
		}
	}

	@Override
	public void onContentLoaded(IContent content) 
	{
		// Identity comparison, so only the two objects this activity started loading are handled
		// here.
		if (content == upsellArticle)
		{
			// The callback may arrive off the UI thread, and the WebView and dialogs must be
			// touched on it.
			runOnUiThread(new Runnable()
			{							
				@Override
				public void run() 
				{
					// The base URL is the article's content directory, so its relative resources
					// resolve.
					webView.loadDataWithBaseURL("file:///" + upsellArticle.getDcsm().getContentDirectory(), upsellArticle.getContentString(), "text/html","utf-8","");
					dismissProgressDialog();
				}
			});
		}
		else if (content == issueFeed)
		{
			// The issue feed finishes reloading after a purchase result; the page then closes and
			// runs a pending transition if one exists.
			runOnUiThread(new Runnable()
			{							
				@Override
				public void run() 
				{
					dismissProgressDialog();
					finish();
					if(transitionHelper != null)
						transitionHelper.go();
				}
			});
		}
	}
	
	@Override
	public void OnCantConnectToBillingService()
	{
		showCannotConnectToBillingAlert();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Clears the app-wide helper so that a transition set up for this page is not reused
		// later.
		readerLibApplication.transitionHelper = null;
		super.onDestroy();
	}
	
	@Override
	public void OnProductStateChanged(String productId, boolean available)
	{
		Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " + available);
		
		// The shared set is updated while holding its monitor, and then the application
		// invalidates issues that use the collected ids.
		synchronized(readerLibApplication.getProductIdsToInvalidate())	{
			readerLibApplication.getProductIdsToInvalidate().add(productId);					
		}		
		readerLibApplication.invalidateIssuesWithInvalidProductIds();
		
		// A reload happens only when no purchase was pending, when the change is for the pending
		// product, or when the pending id is the Android test product. For example, with "a"
		// pending, a change for "b" only invalidates issues.
		if (currentProductId == null || productId.equalsIgnoreCase(currentProductId) || currentProductId.equalsIgnoreCase("android.test.purchased"))
		{
			currentProductId = null;
			// Completion reaches the issueFeed branch of onContentLoaded, which finishes the
			// activity.
			issueFeed.startLoadingWithDisplayTarget(this, true, 0);
			
			// Only a change that reports the product as available is tracked as a transaction.
			if (available)
			{
				readerLibApplication.analyticsManager.trackTransaction(productId);
			}
		}
	}	
}

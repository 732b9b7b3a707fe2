/*
 * Shows the buy options for the currently selected issue, either a single issue or an annual
 * subscription, on top of the login screen it extends. onCreate wires the buttons and decides
 * which sections are visible from an intent flag and from the products the issue offers. A buy
 * click checks the network first, then buyProductWithId checks the request and hands it to the
 * products manager, remembering the product id in currentProductId. The purchase result arrives
 * later through OnProductStateChanged. That callback queues the product for invalidation, and when
 * it matches the remembered id and the product is available, it finishes the screen through
 * finishWithSuccess.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.ArrayList;

public class UserAccountAndProductBuyBase extends UserAccountBase {

    /**
     * Id of the purchase waiting for a result. It is set only in buyProductWithId, just before the
     * manager's buyProduct call, and cleared by the first matching OnProductStateChanged, so only
     * one callback per purchase can finish the screen.
     */
    private String currentProductId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The issue may be null. The title then shows empty, and the visibility logic below treats
        // a null issue as offering nothing to buy.
        final ContentFeed currentIssue = getCurrentContentFeed();

        // The cancel button is optional in the layout. When present, it closes the screen without
        // buying anything.
        Button cancelSubscriptionBtn = (Button) findViewById(R.string.subscribeCancelId);
        if (cancelSubscriptionBtn != null) {
            cancelSubscriptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserAccountAndProductBuyBase.this.finish();
                }
            });
        }
        TextView issueNameTextView = (TextView) findViewById(R.string.subscriptionIssueNameTextViewId);
        issueNameTextView.setText(currentIssue != null ? currentIssue.getTitle() : "");

        Button singleIssueButton = (Button) findViewById(R.string.singleIssueButtonId);
        // Prices are shown with two decimals, so a price of 2.5 is shown as "£2.50".
        singleIssueButton.setText(String.format("£%.2f", VarsBase.singleIssuePrice));
        singleIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuySingleIssueClick(v);
            }
        });

        Button annualSubscriptionButton = (Button) findViewById(R.string.annualSubscriptionButtonId);
        annualSubscriptionButton.setText(String.format("£%.2f", VarsBase.annualSubscriptionPrice));
        annualSubscriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBuyAnnualSubscriptionClick(v);
			}
		});

        ViewGroup subscriptionBuyContainerView = (ViewGroup) findViewById(R.string.subscriptionBuyContainerViewId);
        ViewGroup loginFormContainerView = (ViewGroup) findViewById(R.string.loginFormContainerViewId);
        View cancelSubscriptionContainerView = findViewById(R.string.cancelSubscriptionContainerViewId);

        // When the launching intent asks to ignore the current issue, the buy section becomes
        // INVISIBLE, which keeps its layout space. The cancel-subscription section becomes GONE,
        // whatever the issue offers.
        if (getIntent().getBooleanExtra(UserAccountBase.IGNORE_CURRENT_ISSUE, false)) {
            if (subscriptionBuyContainerView != null) {
                subscriptionBuyContainerView.setVisibility(View.INVISIBLE);
            }
            if (cancelSubscriptionContainerView != null) {
            	cancelSubscriptionContainerView.setVisibility(View.GONE);
            }
        } else {
            // All three flags start false, so a null issue leaves no subscribe, buy or cancel
            // section visible.
            boolean subscriptionVisible = false;
            boolean buyVisible = false;
            boolean cancelSubscriptionVisible = false;
            if (currentIssue != null) {
                if (readerLibApplication.hasContentFeedSubscriptionProduct(currentIssue)) {
                    subscriptionVisible = true;
                }
                if (readerLibApplication.hasContentFeedNonSubscriptionProduct(currentIssue)) {
                    buyVisible = true;
                }
                // An issue with no permissions hides the login form and shows the
                // cancel-subscription section instead.
                if (currentIssue.hasNoPermissions()) {
                    loginFormContainerView.setVisibility(View.GONE);
                    cancelSubscriptionVisible = true;
                }
            }

            if (cancelSubscriptionContainerView != null) {
                cancelSubscriptionContainerView.setVisibility(cancelSubscriptionVisible ? View.VISIBLE : View.GONE);
    		}

            // If the issue offers neither product type, the whole container is hidden. Otherwise
            // each tagged view inside it is shown or collapsed by its flag. For example, with a
            // subscription only, the subscribe-tagged views are VISIBLE and the buy-tagged views
            // are GONE.
            if (!subscriptionVisible && !buyVisible) {
                subscriptionBuyContainerView.setVisibility(View.INVISIBLE);
            } else {
                ArrayList<View> subscriptionsViews = getViewsByTag(subscriptionBuyContainerView, getResources().getString(R.string.subscribeViewsTag));
                for(View aView : subscriptionsViews) {
                    aView.setVisibility(subscriptionVisible ? View.VISIBLE : View.GONE);
                }

                ArrayList<View> buyViews = getViewsByTag(subscriptionBuyContainerView, getResources().getString(R.string.buyIssueViewsTag));
                for(View aView : buyViews) {
                    aView.setVisibility(buyVisible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * The network is checked before the issue is read. The issue's single-issue product id goes to
     * buyProductWithId, which handles an undefined (null) id.
     */
    public void onBuySingleIssueClick(View view) {
        if(readerLibApplication.isNetworkAvailable()) {
        	ContentFeed currentIssue = getCurrentContentFeed();
        	String productId = currentIssue.getSingleIssueProductId();
        	buyProductWithId(productId);
        } else {
        	showPurchaseNetworkUnavailableDialog();
        }
    }

    /**
     * Works the same way as the single-issue click, but passes the issue's one-year subscription
     * product id.
     */
    public void onBuyAnnualSubscriptionClick(View view) {
        if(readerLibApplication.isNetworkAvailable()) {
        	ContentFeed currentIssue = getCurrentContentFeed();
        	String productId = currentIssue.get1YearSubProductId();
        	buyProductWithId(productId);
        } else {
        	showPurchaseNetworkUnavailableDialog();
        }
    }

    /**
     * Checks run in order: undefined id, then billing unsupported, then a subscription id while
     * subscriptions are unsupported. The first check that fails shows an alert and stops. Only
     * when all pass is the purchase tracked, the id remembered and the manager asked to buy.
     */
    protected void buyProductWithId(String productId) {
        if (productId == null) {
            ShowAlert(this, "Requested product is not defined for current issue!");
        } else {
            if (!getProductsManager().isBillingSupported()) {
                ShowAlert(this, "Billing Service not available!");
            } else if (BillingService.isSubscriptionProductId(productId) && !getProductsManager().areSubscriptionProductsSupported()) {
                ShowAlert(this, "Subscriptions not supported!");
            } else {
                readerLibApplication.analyticsManager.trackPurchaseInitiated();
                // The id is stored before buyProduct so that the state-change callback for this
                // purchase can be matched against it.
                currentProductId = productId;
                getProductsManager().buyProduct(this, productId);
            }
        }
    }

    /**
     * Shows a modal alert titled "Billing Service" whose single Ok button only dismisses it.
     */
    protected void ShowAlert(Context context, String message) {
        AlertDialog alertDialog = null;
        if (alertDialog == null || !alertDialog.isShowing()) {
            new AlertDialog.Builder(context)
                    .setTitle("Billing Service")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setNegativeButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }).create().show();
        }
    }

    public int getLayoutResId() {
        return R.layout.useraccountandproductbuy;
    }

    /**
     * Protected so subclasses can choose which issue the screen refers to. By default it is the
     * application's currently selected issue.
     */
    protected ContentFeed getCurrentContentFeed() {
    	return readerLibApplication.currentSelectedIssue;
    }

    @Override
    public void OnProductStateChanged(String productId, boolean isProductAvailable) {
        Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " + isProductAvailable);

        // The add is synchronized on the shared set itself, so it is serialized with any other
        // code that locks the same object.
        synchronized (readerLibApplication.getProductIdsToInvalidate()) {
            readerLibApplication.getProductIdsToInvalidate().add(productId);
        }

        readerLibApplication.invalidateIssuesWithInvalidProductIds();

        // The match ignores case. The pending id is cleared even when the product is not
        // available, which ends the wait without success. Only an available product leads to
        // finishWithSuccess, followed by transaction tracking.
        if (currentProductId != null && productId.equalsIgnoreCase(currentProductId)) {
            currentProductId = null;
            if (isProductAvailable) {
                finishWithSuccess();
                readerLibApplication.analyticsManager.trackTransaction(productId);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "Activity result");
    }

    @Override
    protected void onDestroy() {
        // Clears the application's transitionHelper when this screen is destroyed.
        readerLibApplication.transitionHelper = null;
        super.onDestroy();
    }

    /**
     * Recursive depth-first search. For each child, matches inside a ViewGroup child are added
     * before the child itself, and the root is never tested. For example, a layout tagged "x"
     * holding a button tagged "x" yields [button, layout].
     */
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }
}

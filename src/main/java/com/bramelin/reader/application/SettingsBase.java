/*
 * Settings screen activity that loads the layout from getLayoutResId and wires its controls: clear
 * cache, login, logout, restore purchases, copying the device id, the cache-issues toggle and
 * support email. It also reads the dynamic config file to show or hide the account panel and to
 * build a list of support contacts. Login and logout both run LogoutAsyncTask, which clears the
 * stored credentials when it finishes and, on success, calls the clear-cache listener to wipe
 * data. The isClearing flag is kept in the saved state, so a clearing dialog reappears after the
 * activity is recreated. As a products-manager observer it registers in onResume and gets billing
 * callbacks that close the progress dialog and report the result.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.helper.ClearCache;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.SupportEmail;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

public class SettingsBase extends ReaderActivityBase implements ProductsManager.IProductsManagerObserver {

	public static final String Authentication_Success_Param = "Authentication_Success_Param";

	/**
	 * Only the presence of this key in the launching intent matters, since onCreate sets
	 * clearCacheAfterStart to true whatever value the extra holds.
	 */
	public static final String ClearCacheAfterStart_Param = "ClearCacheAfterStart_Param";
	/**
	 * Reset to false on every onCreate before the intent extras are checked, so a recreated
	 * activity does not keep a stale value.
	 */
	public boolean clearCacheAfterStart = false;
	
	/**
	 * Created in init and reused by LogoutAsyncTask, which calls it with a null view after a
	 * successful logout, so init must run before any logout can finish.
	 */
	private View.OnClickListener clearCacheOnClickListener;

	/**
	 * Saved under the "isClearing" key and passed to the ClearCache constructor when init builds
	 * the listener.
	 */
	private boolean isClearing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restored before init runs, because init hands this flag to ClearCache; if a clear was
		// under way, its progress dialog is shown again at once.
		if (savedInstanceState != null && savedInstanceState.containsKey("isClearing")) {
			isClearing = savedInstanceState.getBoolean("isClearing");
			if (isClearing)
				ClearCache.showClearingCacheProgressDialog(this);
		}

		readerLibApplication.isSettings = true;
		
		// The layout must be set before init and the panel and email helpers, since all of them
		// look up views with findViewById.
		setContentView(getLayoutResId());
		
		clearCacheAfterStart = false;
		// Only the key is checked, so an extra that carries false still turns the flag on.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ClearCacheAfterStart_Param)) {
			clearCacheAfterStart = true;
		}
		
		init();
		
		setAccountPanelVisibility();
		
		setTitle(new Title(this, getResources().getString(R.string.settings_window_caption)));
		
		addMultipleEmails();
	}

	/**
	 * When the dynamic config is in use and valid, the account label and panel are shown if it
	 * reports a login and hidden otherwise. With no valid config, both views keep the visibility
	 * set in the layout. The null checks let a layout leave out either view.
	 */
	private void setAccountPanelVisibility() {
		
		if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
			
			View accountLabel = findViewById(R.id.settings_account_label);
			
			ViewGroup accountPanel = (ViewGroup) findViewById(R.id.settings_account_panel);
			
			if (readerLibApplication.dynamicConfigFile.getLoginExists()) {
				
				if (accountLabel != null) {
					accountLabel.setVisibility(View.VISIBLE);
				}
				
				if (accountPanel != null) {
					accountPanel.setVisibility(View.VISIBLE);
				}
			} else { 
				
				if (accountLabel != null) {
					accountLabel.setVisibility(View.GONE);
				}
				
				if (accountPanel != null) {
					accountPanel.setVisibility(View.GONE);
				}
			}
			
		}
		
	}

	/**
	 * Replaces the children of the drawer settings container with one row per configured support
	 * email: a label that fills the spare width and a Contact button fixed at 120dp. The button's
	 * tag carries the address, and the listener reads it back from the clicked view. If the
	 * container is missing, the config is invalid or the list is empty, the existing children
	 * stay. Errors, including NoSuchFieldError, are only logged.
	 */
	private void addMultipleEmails() {
		try {
			ViewGroup supportGroup = (ViewGroup) findViewById(R.id.drawer_settings_container);
			if (supportGroup != null && 
					VarsBase.useDynamicConfigFile && 
					readerLibApplication.dynamicConfigFile != null && 
					readerLibApplication.dynamicConfigFile.isValid() && 
					readerLibApplication.dynamicConfigFile.getSuppportEmailList().size() > 0) {
				
				// Clearing first keeps a second call from adding duplicate rows.
				supportGroup.removeAllViews();
				
				for (SupportEmail email : readerLibApplication.dynamicConfigFile.getSuppportEmailList()) {
				
					LinearLayout row = new LinearLayout(this);
					row.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
					
					LinearLayout.LayoutParams layoutParamsContact = new LinearLayout.LayoutParams(
							(int)Util.dp2px(getResources(), 120), 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Weight 0 keeps the button at exactly 120dp, while the label's weight of 1
					// takes all the remaining width.
					layoutParamsContact.weight = 0;
					
					Button contact = new Button(this);
					contact.setText(getResources().getString(R.string.contact));
					contact.setLayoutParams(layoutParamsContact);
					contact.setTag(email.getEmail());
					
					contact.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String email = (String) v.getTag();
							
							// A null or empty tag skips sending without any message to the user.
							if (!TextUtils.isEmpty(email)) {
								try {
									Util.sentEmail(SettingsBase.this, email);
								} catch (PackageManager.NameNotFoundException e) {
									Log.e(TAG, "Error: " + e.getMessage());
								} catch (Exception e) {
									Log.e(TAG, "Error: " + e.getMessage());
								}
							}
						}
						
					});
					
					TextView label = new TextView(this);

					// A width of 0 with weight 1 lets the LinearLayout size the label purely from
					// its weight.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
					layoutParams.weight = 1;
					label.setLayoutParams(layoutParams);
					label.setGravity(Gravity.CENTER_VERTICAL);
					// Long labels wrap onto up to three lines instead of being cut to one.
					label.setMaxLines(3);

					label.setSingleLine(false);
					label.setTextColor(getResources().getColor(R.color.black));
					label.setText(email.getLabel());
					
					row.addView(label);
					row.addView(contact);
					
					supportGroup.addView(row);
				}
				
			}
		} catch (NoSuchFieldError e) {
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	public void setTitle(Title title) {
		super.setTitle(title);
	}
	
	/**
	 * Acts only when a products manager is available. If billing is supported, it clears the
	 * manager, restores its database and shows a progress dialog, which
	 * transactionsRestoredWithResponseCode or OnCantConnectToBillingService later dismisses. If
	 * billing is not supported, the cannot-connect alert is shown straight away.
	 */
	private void restoreTransactions() {
		if (isProductsManagerAvailable()) {
			if (getProductsManager().isBillingSupported()) {
				readerLibApplication.productsManager.clear();
				readerLibApplication.productsManager.restoreDatabase();
				Util.getProgressDialog(this);
				progressDialog = ProgressDialog.show(this, "", "Restoring transactions. Please wait...", true);
			} else {
				showCannotConnectToBillingAlert();
			}
		}
	}
	
	/**
	 * If the application reports that the cache was cleared from settings, the screen just closes.
	 * Otherwise it clears the selected feed and article, opens the article list and finishes.
	 */
	@Override
	public void selectItem(Content issue) {
		if (readerLibApplication.isClearCacheBySettings()) {
			finish();
		} else {
			super.selectItem(issue);
			readerLibApplication.currentSelectedFeed = null;
			readerLibApplication.currentSelectedArticle = null;
			Intent i = new Intent(getBaseContext(),
					readerLibApplication.getArticleListClass());
			startActivity(i);
			finish();
		}
	}

	/**
	 * The done and clear-cache buttons are used without null checks, so the layout must contain
	 * both. Every other control is optional and is skipped when the layout lacks it.
	 */
	private void init() {
		
		// Built first because the clear-cache button below and LogoutAsyncTask both depend on this
		// listener.
		clearCacheOnClickListener = new ClearCache(this, isClearing);

		ImageButton done = (ImageButton) findViewById(R.string.settingsDoneId);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		Button clearCache = (Button) findViewById(R.string.settingsClearCacheId);
		clearCache.setOnClickListener(clearCacheOnClickListener);

		final Button loginBtn = (Button) findViewById(R.string.settingsLoginId);
		if (loginBtn != null) {
			loginBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					login();
				}
				
			});
		}

		// The restore button gets a listener only when a products manager exists; otherwise
		// tapping it does nothing.
		if (isProductsManagerAvailable()) {
			Button restoreTransactionsButton = (Button) findViewById(R.string.settingsRestoreTransactionsButtonId);
			if (restoreTransactionsButton != null) {
				restoreTransactionsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						restoreTransactions();
					}

				});
			}
		}
		
		TextView UUIDTextView = (TextView) findViewById(R.string.settingsUUIDTextView);
		if (UUIDTextView != null) {
			UUIDTextView.setText(readerLibApplication.getDeviceUuid(readerLibApplication));
		}
		
		Button copyUUIDButton = (Button) findViewById(R.string.settingsCopyUUIDButton);
		if (copyUUIDButton != null) {
			copyUUIDButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					// Copies the same id that the text view above shows, read again from the
					// application at the moment of the tap.
					clipboard.setText(readerLibApplication.getDeviceUuid(readerLibApplication));
					
					Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
				}

			});
		}
		
		final Button logoutBtn = (Button) findViewById(R.string.settingsLogoutId);
		if (logoutBtn != null) {
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logout(logoutBtn);
				}

			});
		}
		// The login check runs off the UI thread and posts its result back with runOnUiThread.
		// Until it answers, the button keeps the enabled state from the layout.
		if (logoutBtn != null) {
			// Enable the logout button only while the device is logged in
			new Thread(new Runnable() {

				@Override
				public void run() {
					
					if (HttpConnection.isDeviceLogged()) {
						runOnUiThread(new Runnable() {
						    public void run() {
						    	logoutBtn.setEnabled(true);
						    }
						});
					} else {
						runOnUiThread(new Runnable() {
						    public void run() {
						    	logoutBtn.setEnabled(false);
						    }
						});
					}
				}
			}).start();
		}
		final CheckBox cacheIssuesCheckBox = (CheckBox) findViewById(R.string.settingsCacheIssueCheckBoxId);
		if (cacheIssuesCheckBox != null) {
			// The checkbox starts from the application's cache-issues setting and writes each
			// change straight back to it.
			cacheIssuesCheckBox.setChecked(readerLibApplication.getCacheIssues());
			cacheIssuesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					readerLibApplication.setCacheIssues(isChecked);
				}

			});
		}
		
		Button contactSupportBtn = (Button) findViewById(R.id.settings_contactSupportBtn);
		if (contactSupportBtn != null) {
			contactSupportBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Starts from the built-in address. It is replaced only when the dynamic
						// config is valid and gives a non-empty support email; for example, an
						// empty config address keeps this default.
						String mailTo = VarsBase.appSupportContactEmail;
						
						if (VarsBase.useDynamicConfigFile && 
								readerLibApplication.dynamicConfigFile != null && 
								readerLibApplication.dynamicConfigFile.isValid()) {
							if (!TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSupportEmail())) {
								mailTo = readerLibApplication.dynamicConfigFile.getSupportEmail();
							}
						}
						
						Util.sentEmail(SettingsBase.this, mailTo);
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "Error: " + e.getMessage());
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Switches the endpoint and starts a logout before opening the user account screen. The extras
	 * ask that screen to ignore the current issue and name the settings class to go back to. The
	 * activity then finishes.
	 */
	public void login() {
		Util.setCurrentEndpoint(true);
		new LogoutAsyncTask().execute();
		
		Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
		i.putExtra("login_from_app", true);
		i.putExtra("UserAccountBase_ignoreCurrentIssue", true);
		i.putExtra("UserAccountBase_className", readerLibApplication.getSettingsClass());
		startActivity(i);
		finish();
	}
	
	/**
	 * The button is disabled first so that repeated taps cannot start several logouts. Only a
	 * valid config with showLoginScreenOnStart also opens the account screen and finishes. Every
	 * other case runs the logout and stays on this screen.
	 */
	public void logout(final Button logoutBtn) {
		logoutBtn.setEnabled(false);
		if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
			if (readerLibApplication.dynamicConfigFile.getShowLoginScreenOnStart()) {
				Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
				i.putExtra("login_from_app", true);
				i.putExtra("UserAccountBase_ignoreCurrentIssue", true);
				i.putExtra("UserAccountBase_className", readerLibApplication.getSettingsClass());
				startActivity(i);
				Util.setCurrentEndpoint(true);
				new LogoutAsyncTask().execute();
				
				finish();
			} else {
				Util.setCurrentEndpoint(true);
				new LogoutAsyncTask().execute();
			}
		} else {
			Util.setCurrentEndpoint(true);
			new LogoutAsyncTask().execute();
		}
	}

	/**
	 * Logs the device out over the network. onPreExecute shows a progress dialog, and
	 * doInBackground returns the result of HttpConnection.logout. onPostExecute then clears the
	 * stored login data whatever the result. On true it changes the dialog text and starts a cache
	 * clear; on false it shows the network-unavailable dialog.
	 */
	private class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Log.w("LogoutAsyncTask", "onPreExecute (SettingsBase)");
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						Util.getProgressDialog(SettingsBase.this);
						// Assigns the shared progressDialog field, the same one that onPostExecute
						// updates and onPause dismisses.
						progressDialog = ProgressDialog.show(SettingsBase.this, "", "Logging out. Please wait...", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.w("LogoutAsyncTask", "doInBackground (SettingsBase)");
			return HttpConnection.logout();
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			// Local credentials and the endpoint are cleared, and the initialise flag is reset,
			// even when the server call returned false.
			SharedPreferencesManager preferencesManager = SharedPreferencesManager.getSharedInstance();
			preferencesManager.setLastLoginName("");
			preferencesManager.clearUserPermissions();
			preferencesManager.clearUsername();
			preferencesManager.clearEndpoint();
			readerLibApplication.alreadyInitializeExecuted = false;
			
			Log.w("LogoutAsyncTask", "onPostExecute (SettingsBase) result: " + result);
			runOnUiThread(new Runnable() {
				public void run() {

					if (result) {
						if (progressDialog != null) {
							progressDialog.setMessage("Clearing data. Please wait...");
						}
						
						runOnUiThread(new Runnable() {
							public void run() {
								// Calls the clear-cache listener with a null view, just as if the
								// clear-cache button had been tapped.
								clearCacheOnClickListener.onClick(null);
							}
						});
					} else {
						showPurchaseNetworkUnavailableDialog();
					}
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Paired with the read in onCreate, so a recreated activity knows a clear was running.
		outState.putBoolean("isClearing", isClearing);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the cache-issue stop listener and closes any progress dialog, so neither
		// outlives the paused screen.
		readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
		
		dismissProgressDialog();
	}

	@Override
	public void OnCantConnectToBillingService() {
		// Dismisses any restore dialog before showing the alert, so the two never appear together.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		showCannotConnectToBillingAlert();

	}

	@Override
	public void transactionsRestoredWithResponseCode(int responseCode) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		showRestoreTransactionResultDialogWithResponseCode(responseCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isProductsManagerAvailable()) {
			// Registering on every resume is what sends the billing callbacks above to this
			// activity.
			getProductsManager().registerProductsManagerObserver(this);
		}
	}

	/**
	 * Picks the dialog text from the response code: 10 gives "Internet not available.", 9 gives
	 * "No purchases found.", 0 gives the success message, and any other value keeps "Unable to
	 * restore purchases.". A new alert is created only when none is showing. A BadTokenException,
	 * thrown when the window is gone, is only logged.
	 */
	private void showRestoreTransactionResultDialogWithResponseCode(int responseCode) {
		String dialogMessage = "Unable to restore purchases.";
		if (responseCode == 10) {
			dialogMessage = "Internet not available.";
			Toast.makeText(this, "Internet not available.", 1);
		} else if (responseCode == 9) {
			dialogMessage = "No purchases found.";
			Toast.makeText(this, "No purchases found.", 1);
		} else if (responseCode == 0) {
			dialogMessage = "Your purchases were successfully restored.";
			Toast.makeText(this, "Your purchases were successfully restored.", 1);
		}
		try {
			if (alertDialog == null || !alertDialog.isShowing()) {
				AlertDialog.Builder alertBuilder = getAlertDialogBuilderWithSimpleOk(dialogMessage);
				alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	/**
	 * onCreate inflates this layout; a subclass can override it to supply its own settings layout.
	 */
	@Override
	public int getLayoutResId() {
		return R.layout.settings;
	}
	
}

/*
 * Runs the comment screen that sends a user's comment to the CMS and can also share the article
 * link on Facebook through the newer Facebook SDK. onCreate picks the app id, initializes the SDK
 * and builds one CallbackManager. init then registers the login and share callbacks on that
 * manager, and onActivityResult feeds it. performPublish stores a PendingAction and runs it
 * through handlePendingAction if the token already holds a listed permission; otherwise it starts
 * a publish login, and the login success callback runs the action. The login token and its expiry
 * are also kept in activity preferences, and logout removes them.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class FacebookActivityBase extends CommentsActivityBase {

	/**
	 * Action remembered across a login round trip; of the three values, only POST_STATUS_UPDATE
	 * does any work in handlePendingAction.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	private static final String TAG = FacebookActivityBase.class
			.getSimpleName();

	/**
	 * hasPublishPermission accepts a token holding either this permission or PERMISSION_PUBLIC.
	 */
	private static final String PERMISSION = "publish_actions";
	private static final String PERMISSION_PUBLIC = "public_profile";

	private ProfileTracker profileTracker;
	/**
	 * Set by performPublish and postStatusUpdate, then read and reset to NONE by
	 * handlePendingAction.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * Computed once in init; postStatusUpdate uses it to choose the share dialog over ShareApi.
	 */
	private boolean canPresentShareDialog;
	/**
	 * Filled by updateUI with the 100x100 profile picture URI and sent with the CMS comment; it
	 * keeps its initial value while no profile is loaded.
	 */
	private String profileImage = "";
	/**
	 * Assigned in onCreate before init, because the login success callback writes the token here.
	 */
	private SharedPreferences mPrefs;

	private final static int FACEBOOK_UNAUTHORIZED = 190;

	FacebookAccessTokenTracker tokenTracker;

	/**
	 * Callback to call after shared was done. Contains error handler.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Log.d(TAG, "Canceled");
			// Cancelling the share clears the flags and closes the screen.
			clearFlags();
			finish();
		}

		@Override
		public void onError(FacebookException error) {
			Log.d(TAG, String.format("Error: %s", error.toString()));

			// isAccessTokenValid shows the re-login alert itself when the error carries code 190;
			// the generic failure is reported only otherwise, on the UI thread.
			if (isAccessTokenValid(error)) {
				runOnUiThread(new Runnable() {
					public void run() {
						socialMediaRequestFaild();
					}
				});
			}

		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d(TAG, "Success!");
			socialMediaRequestSucceeded();
		}
	};

	private void showResult(String title, String alertMessage) {
		// On AlertDialog.Builder the second setPositiveButton replaces the first, so the button
		// reads Ok and its click clears the flags and finishes.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(alertMessage)
				.setPositiveButton(R.string.ok, null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearFlags();
						finish();
					}
				}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// App id choice, for example: valid dynamic config with Facebook enabled and an empty id
		// gives the static VarsBase id; a non-empty id is used as is. Any other case also gives
		// the static id. The id must be set before sdkInitialize.
		if(VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
			if(readerLibApplication.dynamicConfigFile.getSocialMediaFacebookEnable()) {
				if(TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSocialMediaFacebookAppId())) {
					FacebookSdk
					.setApplicationId(VarsBase.socialMedia_FacebookAppId);
				} else {
					FacebookSdk
					.setApplicationId(readerLibApplication.dynamicConfigFile.getSocialMediaFacebookAppId());
				}
				
			} else {
				FacebookSdk
				.setApplicationId(VarsBase.socialMedia_FacebookAppId);
			}
		} else {
				FacebookSdk
				.setApplicationId(VarsBase.socialMedia_FacebookAppId);
		}
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		mPrefs = getPreferences(MODE_PRIVATE);
		// Created before init because both the login and share callbacks register on this manager.
		callbackManager = CallbackManager.Factory.create();

		Log.d(TAG, "OnCreate");

		init();
	}
	
	protected void onResume() {
		super.onResume();
		// Refreshes the name fields from the current profile each time the screen returns.
		updateUI();
	}

	private void init() {

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "OnSuccess login");
						
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("access_token",loginResult.getAccessToken().getToken()); 
						// Expiry is stored as epoch milliseconds.
						editor.putLong("access_expires", loginResult.getAccessToken().getExpires().getTime()); 
						editor.commit();
						
						// Login succeeded, so the stored action can run now.
						handlePendingAction();
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "OnCancel");
						// With a token already held, the screen stays; with none, it opens the
						// current issue and closes.
						if (AccessToken.getCurrentAccessToken() != null) {
							updateUI();
						}
						else
						{
							openCurrentIssue();
							finish();
						}
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d(TAG, "OnError: " + exception.getMessage());
						
						 // An authorization failure while an action waits shows the
						 // permission-not-granted alert and drops the action. Anything else shows
						 // the generic error, whose Ok closes the screen.
						 if (pendingAction != PendingAction.NONE
			                        && exception instanceof FacebookAuthorizationException)
			                {
			                      showAlert();
			                      pendingAction = PendingAction.NONE;
			                } else {
			            		showResult(getResources().getString(R.string.error), "Something went wrong!");
			                }
					}

					private void showAlert()
				    {
				        new AlertDialog.Builder(FacebookActivityBase.this)
				        .setTitle(R.string.cancelled)
				        .setMessage(R.string.permission_not_granted)
				        .setPositiveButton(R.string.ok, null)
				        .show();
				    }
				});

		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);

		// Whether a link share dialog can be shown on this device.
		canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);

		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile,
					Profile currentProfile) {
				Log.d(TAG, "OnCurrentProfileChanged");
				updateUI();
				// It's possible that we were waiting for Profile to be populated
				// in order to
				// post a status update.
				handlePendingAction();
			}
		};

		Log.d(TAG, "Before publish");

		// Startup call with NONE: with no token this starts the publish login at once; with a
		// permitted token nothing is posted.
		performPublish(PendingAction.NONE, canPresentShareDialog);
		
		// Stopped in onDestroy together with the profile tracker.
		tokenTracker = new FacebookAccessTokenTracker(this);
        tokenTracker.startTracking();
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "OnResult");
		// Without this forwarding, neither the login callbacks nor the share dialog callbacks
		// would ever fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isAccessTokenValid(FacebookException error) {
		Boolean isValid = true;

		String errorMessege = error.getMessage();
		// Removing whitespace lets a message such as "facebookErrorCode: 190" match as well.
		String noSpaceErrorMsg = StringUtils.deleteWhitespace(errorMessege);
		if (noSpaceErrorMsg != null && noSpaceErrorMsg.contains("facebookErrorCode:190")) {
			// This is an indication that we need to show the Facebook login
			// alert to make sure our access_token is valid;
			isValid = false;
			showValidationAlert();
		}

		return isValid;
	}

	private void showValidationAlert() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.access_token_validation)
				.setMessage(R.string.access_token_error)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Ok leads to logout, which clears the token and starts the login
								// again.
								onLogoutClicked();
							}

						}).show();
	}

	@Override
	protected void onSocialMediaEngineReady() {
		Log.d(TAG, "EngineReady");

	}

	@Override
	protected void initSocialMediaEngine() {
		Log.d(TAG, "MediaEngine");

	}

	@Override
	protected String getPostToSocialMediaLabel() {
		return "Post to my Facebook wall";
	}

	@Override
	protected void onCancelClicked() {
		Log.d(TAG, "CancelCliked");
		finish();
	}

	@Override
	protected void onSubmitClicked() {
		// All four flags are reset before the CMS and social requests report back into them.
		cmsRequestDone = false;
		cmsRequestFailed = false;
		socialMediaRequestDone = false;
		socialMediaRequestFailed = false;

		sendCommentToCms(getArticleGuid(), getSocialMediaName(),
				getCmsDisplayUserName(), getPictureId(), getLocation(),
				getCommentText(), getPostToCms(), profileImage);

		if (getPostToSocialMedia()) {
			performPublish(PendingAction.POST_STATUS_UPDATE,
					canPresentShareDialog);
		}
	}

	@Override
	protected void onLogoutClicked() {
		Log.d(TAG, "Logout");
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove("access_token"); 
		editor.remove("access_expires"); 
		editor.commit();
		LoginManager.getInstance().logOut();
		// After logOut the token is null, so this takes the no-token branch and starts a fresh
		// login with no action.
		performPublish(PendingAction.NONE, false);
		// The re-login information dialog appears only when the com.facebook.katana package is
		// installed.
		if(isFacebookInstalled()) {
			showReLoginInformationDialog();
		}
	}

	@Override
	protected int getLogoImgRes() {
		return R.drawable.facebook_logo_small;
	}

	@Override
	protected String getSocialMediaName() {
		return "Facebook";
	}

	@Override
	protected String getArticleLinkText() {
		// With a null article the text ends after "article - ".
		return article != null ? VarsBase.socialMedia_PublisherName
				+ " article - " + article.getTitle() : VarsBase.socialMedia_PublisherName
				+ " article - ";
	}

	@Override
	public int getLayoutResId() {
		return R.layout.comments;
	}

	private void handlePendingAction() {
		// Reset before running, so postStatusUpdate can store the action again if it still cannot
		// post.
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but
		// we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case NONE:
			break;
		case POST_PHOTO:
			break;
		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		}
	}

	private boolean isFacebookInstalled() {

		boolean installed = false;
		try {
			// Throws NameNotFoundException when the package is absent, which leaves installed
			// false.
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		return installed;
	}

	/**
	 * With a token the action is stored and run at once if permission is held. Otherwise
	 * publish_actions is requested, and the login callback runs the action. With no token the
	 * action is stored too, so the login callback runs it.
	 */
	private void performPublish(PendingAction action, boolean allowNoToken) {

		Log.d(TAG, "get current token");

		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		Log.d(TAG, "get access token: " + accessToken);

		// Both branches store the action first, so either the immediate run or the login callback
		// finds it.
		if (accessToken != null) {
			pendingAction = action;
			Log.d(TAG, "Before UI update");
			updateUI();
			Log.d(TAG, "Check permission");
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
				return;
				
			} else {
				// We need to get new permissions, then complete the action when
				// we get called back.
				Log.d(TAG, "Login");
				LoginManager.getInstance().logInWithPublishPermissions(this,
						Arrays.asList(PERMISSION));
				return;
			}
		} else {
			pendingAction = action;
			LoginManager.getInstance().logInWithPublishPermissions(this,
					Arrays.asList(PERMISSION));
		}
	}

	private void postStatusUpdate() {

		// With no article nothing is shared, and pendingAction stays NONE.
		if (article != null) {
			Profile profile = Profile.getCurrentProfile();

			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(getArticleLinkText())
					.setContentDescription(getCommentText())
					.setContentUrl(Uri.parse(getExternalArticleUrl()))
					.setImageUrl(Uri.parse(getArticleImageUrl()))
					.build();

			// Prefers the share dialog. ShareApi is used only with a loaded profile and
			// permission; otherwise the action is stored for the profile tracker or login
			// callback.
			if (canPresentShareDialog) {
				shareDialog.show(linkContent);
			} else if (profile != null && hasPublishPermission()) {
				ShareApi.share(linkContent, shareCallback);
			} else {
				pendingAction = PendingAction.POST_STATUS_UPDATE;
			}
		}
	}

	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		Log.d(TAG, "AccessToken: " + accessToken);

		if (accessToken != null) {
			Log.d(TAG, "PERMISSION: " + accessToken.getPermissions().contains(PERMISSION));
			Log.d(TAG, "PERMISSION PUBLIC: " + accessToken.getPermissions().contains(PERMISSION_PUBLIC));
		}

		// True when the token holds either publish_actions or public_profile.
		return accessToken != null && 
				(accessToken.getPermissions().contains(PERMISSION) || accessToken.getPermissions().contains(PERMISSION_PUBLIC));
	}

	private void updateUI() {
		Profile profile = Profile.getCurrentProfile();
		if (profile != null) {
			profileImage = profile.getProfilePictureUri(100, 100).toString();
			final String userName = profile.getFirstName();
			currentUserId = profile.getId();
			if (userName != null && loggedInAsTxt != null
					&& myNameEditTxt != null) {
				// Posted to the view's queue so the text changes run on the UI thread, followed by
				// onSocialMediaEngineReady.
				loggedInAsTxt.post(new Runnable() {
					public void run() {
						loggedInAsTxt.setText("Logged in as " + userName);
						myNameEditTxt.setText(userName);
						onSocialMediaEngineReady();
					}
				});
			}

		}
	}

	 @Override
	    protected void onDestroy() {
	        // Both trackers are stopped before the activity is torn down.
	        if (tokenTracker != null) {
	            tokenTracker.stopTracking();
	        }
	        if (profileTracker != null) {
	            profileTracker.stopTracking();
	        }
	        super.onDestroy();
	    }
}

/*
 * Runs the comment screen through the older Facebook and AsyncFacebookRunner API, sending a
 * comment to the CMS and optionally posting it to the user's wall. onCreate builds the runner and
 * calls initSocialMediaEngine. That method restores the saved token, authorizes with
 * publish_stream when the session is invalid, and then requests "me" to fill in the user's name
 * and id. Submit sends the comment to the CMS and may POST to me/feed, reporting the result on the
 * UI thread. Logout revokes publish_stream, logs out and restarts sign-in with a forced login
 * dialog.
 */
package com.bramelin.reader.socialMedia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommentsActivityBase extends CommentsActivityBase {
	private final static String TAG = FacebookCommentsActivityBase.class
			.getSimpleName();
	/**
	 * Replaced on init errors and in restartSignInAfterLogout; mAsyncRunner must be rebuilt around
	 * each new instance.
	 */
	protected Facebook facebook = new Facebook(VarsBase.socialMedia_FacebookAppId);
	protected AsyncFacebookRunner mAsyncRunner = null;
	/**
	 * Assigned in initSocialMediaEngine; onInitSocialMediaEngineError and onLogoutClicked read it,
	 * so they need init to have run first.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Nothing in this class assigns it, so CMS comments carry its initial value.
	 */
	private String profileImage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before initSocialMediaEngine, because requestFacebookUserInfo sends its
		// request through it.
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		initSocialMediaEngine();
	}

	@Override
	protected void onInitSocialMediaEngineError() {
		// Clearing the saved token keeps the next init from restoring it.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();
		// Fresh objects drop the token still held in memory.
		facebook = new Facebook(VarsBase.socialMedia_FacebookAppId);
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		super.onInitSocialMediaEngineError();
	}

	protected void initSocialMediaEngine() {
		// False keeps single sign-on allowed.
		initSocialMediaEngine(false);
	}
	
	protected void initSocialMediaEngine(Boolean forceLoginDialog) {
		// The dialog is dismissed in onSocialMediaEngineReady.
		showProgressDialog("", "Loading...");
		
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}

		// 0 is the default read when no expiry was saved, so nothing is set then.
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// A valid session skips authorization and goes straight to the user lookup.
		if (!facebook.isSessionValid()) {
			// -1 forces the login dialog instead of single sign-on
			int facebookFlag = forceLoginDialog ? -1 : 0;
			facebook.authorize(this, new String[] { "publish_stream" },
					facebookFlag, new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {

							// Saves the new token so later inits can restore it.
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("access_token",
									facebook.getAccessToken());
							editor.putLong("access_expires",
									facebook.getAccessExpires());
							editor.commit();

							requestFacebookUserInfo();
						}

						public void onFacebookError(FacebookError error) {
							onInitSocialMediaEngineError();
						}

						@Override
						public void onError(DialogError e) {
							onInitSocialMediaEngineError();
						}

						@Override
						public void onCancel() {
							onInitSocialMediaEngineCancelled();
						}
					});
		} else {
			requestFacebookUserInfo();
		}
	}

	private void requestFacebookUserInfo() {
		// The "me" response is JSON whose name and id fields fill the screen and currentUserId.
		mAsyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				onInitSocialMediaEngineError();
				Log.e(TAG, "onMalformedURLException: " + e.getMessage());
			}

			@Override
			public void onIOException(IOException e, Object state) {
				onInitSocialMediaEngineError();
				Log.e(TAG, "onIOException: " + e.getMessage());
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				onInitSocialMediaEngineError();
				Log.e(TAG, "onFileNotFoundException: " + e.getMessage());
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				onInitSocialMediaEngineError();
				Log.e(TAG, "onFileNotFoundException: " + e.getMessage());
			}

			@Override
			public void onComplete(String response, Object state) {
				String usrName = null;
				try {
					JSONObject json = new JSONObject(response);
					if (json != null) {
						// getString throws JSONException when the key is missing, which leaves
						// usrName null and leads to the error path below.
						usrName = json.getString("name");
						currentUserId = json.getString("id");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				}

				final String userName = usrName;

				// A missing name or missing views counts as an init failure.
				if (userName != null && loggedInAsTxt != null
						&& myNameEditTxt != null) {
					loggedInAsTxt.post(new Runnable() {
						public void run() {
							loggedInAsTxt.setText("Logged in as " + userName);
							myNameEditTxt.setText(userName);
							onSocialMediaEngineReady();
						}
					});
				} else {
					onInitSocialMediaEngineError();
				}
			}
		});
	}

	@Override
	protected void onSocialMediaEngineReady() {
		dismissProgressDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the authorize listener would not receive the login result.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.comments;
	}

	private void socialMediaRequestFailed(String message, Exception ex) {
		String msgString = message;
		if (ex != null) {
			// For example, "IOException" with message "timeout" logs as "IOException  timeout".
			msgString += "  " + ex.getMessage();
		}
		Log.e(TAG, msgString);

		runOnUiThread(new Runnable() {
			public void run() {
				socialMediaRequestFaild();
			}
		});

	}

	private void postToFacebookWall() {
		// The caption is the publisher web page, and the description is sent empty.
		String caption = VarsBase.socialMedia_PublisherWebPage;

		Bundle params = new Bundle();
		params.putString("message", getCommentText());
		params.putString("link", getExternalArticleUrl());
		params.putString("name", getArticleLinkText());
		params.putString("caption", caption);
		params.putString("description", "");
		params.putString("picture", getArticleImageUrl());

		mAsyncRunner.request("me/feed", params, "POST", new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				socialMediaRequestFailed("MalformedURLException", e);
			}

			@Override
			public void onIOException(IOException e, Object state) {
				socialMediaRequestFailed("IOException", e);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				socialMediaRequestFailed("FileNotFoundException", e);
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				// Wrapped in a plain Exception so its message is appended to the log line.
				socialMediaRequestFailed("FileNotFoundException", new Exception(
						e.getMessage()));
			}

			@Override
			public void onComplete(String response, Object state) {
				// Success is reported on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						socialMediaRequestSucceeded();
					}
				});
			}
		}, null);

	}

	@Override
	protected void onCancelClicked() {
		finish();
	}

	@Override
	protected void onSubmitClicked() {
		cmsRequestDone = false;
		cmsRequestFailed = false;
		socialMediaRequestDone = false;
		socialMediaRequestFailed = false;
		// Shown while the CMS and wall requests are in flight.
		showProgressDialog("", "Sending...");

		sendCommentToCms(getArticleGuid(), getSocialMediaName(),
				getCmsDisplayUserName(), getPictureId(), getLocation(),
				getCommentText(), getPostToCms(), profileImage);

		if (getPostToSocialMedia()) {
			postToFacebookWall();
		}
	}

	@Override
	protected String getPostToSocialMediaLabel() {
		return "Post to my Facebook wall";
	}

	@Override
	protected void onLogoutClicked() {
		// Logout clears the stored token, revokes publish_stream, then logs out. Success or an
		// error from either request reaches initSocialMediaEngine(true).
		showProgressDialog("", "Loading...");

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();

		String method = "DELETE";

		Bundle params = new Bundle();
		params.putString("permission", "publish_stream");

		mAsyncRunner.request("/me/permissions", params, method,
				new AsyncFacebookRunner.RequestListener() {

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						restartSignInAfterLogout();
					}

					@Override
					public void onIOException(IOException e, Object state) {
						restartSignInAfterLogout();
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						restartSignInAfterLogout();
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						restartSignInAfterLogout();
					}

					@Override
					public void onComplete(String response, Object state) {

						// The logout runs only after the permission delete has completed.
						mAsyncRunner.logout(getBaseContext(),
								new AsyncFacebookRunner.RequestListener() {

									@Override
									public void onMalformedURLException(
											MalformedURLException e,
											Object state) {
										restartSignInAfterLogout();
									}

									@Override
									public void onIOException(IOException e,
											Object state) {
										restartSignInAfterLogout();
									}

									@Override
									public void onFileNotFoundException(
											FileNotFoundException e,
											Object state) {
										restartSignInAfterLogout();
									}

									@Override
									public void onFacebookError(
											FacebookError e, Object state) {
										restartSignInAfterLogout();
									}

									@Override
									public void onComplete(String response,
											Object state) {

										runOnUiThread(new Runnable() {
											public void run() {
												// true forces the login dialog instead of single
												// sign-on.
												initSocialMediaEngine(true);
												dismissProgressDialog();
											}
										});

									}

								});
					}

				}, null);

	}

	private void restartSignInAfterLogout() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Fresh objects so that no token from the failed logout is reused.
				facebook = new Facebook(VarsBase.socialMedia_FacebookAppId);
				mAsyncRunner = new AsyncFacebookRunner(facebook);
				initSocialMediaEngine(true);
				dismissProgressDialog();
			}
		});
	}

	@Override
	protected void onCmsRequestError(Exception ex) {
		super.onCmsRequestError(ex);
	}

	@Override
	protected void onCmsRequestComplete() {
		super.onCmsRequestComplete();
	}

	@Override
	protected String getArticleLinkText() {
		// Requires article to be non-null.
		return VarsBase.socialMedia_PublisherName + " article - "
				+ article.getTitle();
	}

	@Override
	protected int getLogoImgRes() {
		return R.drawable.facebook_logo_small;
	}

	@Override
	protected String getSocialMediaName() {
		return "Facebook";
	}

}

/*
 * Runs the Twitter flavour of the comments screen. It sets up the OAuth consumer and loads a saved
 * access token from shared preferences. With a token it verifies the account; without one it
 * fetches a request token, opens TwitterLogin, exchanges the returned verifier for an access token
 * and saves it. Verifying the account also starts shortening the article URL. A submit either
 * tweets the comment and then sends it to the CMS from the tweet callback, or sends it to the CMS
 * directly.
 */
package com.bramelin.reader.socialMedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterCommentsActivityBase extends CommentsActivityBase {
	/**
	 * Shared-preferences file that holds the access token pair; onActivityResult writes it,
	 * twitterRemoveStoredToken clears it and createAccessTokenFromPrefs reads it.
	 */
	static String PREFERENCE_NAME = "twitter_oauth";
	static final String PREF_KEY_TOKEN = "oauth_token";
	static final String PREF_KEY_SECRET = "oauth_token_secret";
	/**
	 * The same value is passed to getOAuthRequestToken and to TwitterLogin as an extra.
	 */
	static final String CALLBACK_URL = "myapp://oauth";

	/**
	 * Filled by onUrlShortenComplete; while it is null or empty, getExternalArticleUrl returns the
	 * regular URL.
	 */
	private String externalArticleUrlShortened = null;
	/**
	 * Written by the background thread in initSocialMediaEngine and read in onActivityResult, so
	 * the token exchange uses the request token from the login that just finished.
	 */
	private RequestToken requestToken = null;
	private User currentUser = null;
	private AsyncTwitterFactory asyncTwitterFactory = new AsyncTwitterFactory();
	private AccessToken accessToken = null;
	private AsyncTwitter asyncTwitter = null;
	private String profileImage;

	/**
	 * These two flags track the two parallel startup tasks, credential check and URL shortening,
	 * so the Loading dialog closes only after both are done.
	 */
	private boolean socialMediaReady = false;
	private boolean shortUrlReady = false;

	/**
	 * Returns null unless token and secret are both non-empty. For example, a stored token with no
	 * secret gives null, and onCreate then starts a full login.
	 */
	private AccessToken createAccessTokenFromPrefs() {

		SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_NAME, 0);
		String token = prefs.getString(PREF_KEY_TOKEN, "");
		String secret = prefs.getString(PREF_KEY_SECRET, "");

		AccessToken at = null;
		if (!token.equalsIgnoreCase("") && !secret.equalsIgnoreCase(""))
			at = new AccessToken(token, secret);

		return at;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the limit is in place while the base class's onCreate
		// runs.
		maxCommentLenght = 140;
		super.onCreate(savedInstanceState);
		this.showProgressDialog("", "Loading...");

		try {
			socialMediaReady = false;
			shortUrlReady = false;
			asyncTwitter = asyncTwitterFactory.getInstance();

			// The consumer pair comes from the dynamic config only if that config is used,
			// present, valid, has Twitter enabled and has a non-empty key and secret. Every other
			// case uses the static VarsBase pair.
			if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null
					&& readerLibApplication.dynamicConfigFile.isValid()) {
				if (readerLibApplication.dynamicConfigFile.getSocialMediaTwitterEnable()) {
					if (!TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerKey())
							&& !TextUtils.isEmpty(readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerSecret())) {
						asyncTwitter.setOAuthConsumer(
								readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerKey(),
								readerLibApplication.dynamicConfigFile.getSocialMediaTwitterConsumerSecret());
					} else {
						asyncTwitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey,
								VarsBase.socialMedia_TwitterConsumerSecret);
					}
				} else {
					asyncTwitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey,
							VarsBase.socialMedia_TwitterConsumerSecret);
				}
			} else {
				asyncTwitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey,
						VarsBase.socialMedia_TwitterConsumerSecret);
			}

			// A saved token skips the browser login and goes straight to verifying the account.
			accessToken = createAccessTokenFromPrefs();
			if (accessToken != null) {
				getTwitterUserSocialMedia();
			} else {
				initSocialMediaEngine();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSocialMediaEngineReady() {
		socialMediaReady = true;
		if (currentUser != null) {
			String userName = this.currentUser.getScreenName();
			currentUserId = userName;
			if (userName != null && loggedInAsTxt != null && myNameEditTxt != null) {
				loggedInAsTxt.post(new Runnable() {
					public void run() {
						loggedInAsTxt.setText("Logged in as " + userName);
						myNameEditTxt.setText(userName);
					}
				});
			}
		}

		dismissProgressDialog();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.comments;
	}

	@Override
	protected void onCancelClicked() {
		finish();
	}

	@Override
	protected void onSubmitClicked() {
		// Resets the request flags so that results from an earlier submit are not counted for this
		// one.
		cmsRequestDone = false;
		cmsRequestFailed = false;
		socialMediaRequestDone = false;
		socialMediaRequestFailed = false;
		this.showProgressDialog("", "Sending...");

		// On the tweet path the CMS post happens only in onSocialMediaRequestComplete, after
		// updatedStatus succeeds.
		if (getPostToSocialMedia()) {
			sendTweet();
		} else {
			sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(),
					getLocation(), getCommentText(), getPostToCms(), profileImage);
		}
	}

	@Override
	protected void onSocialMediaRequestComplete() {
		socialMediaRequestSucceeded();
		sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(),
				getLocation(), getCommentText(), getPostToCms(), profileImage);
	}

	@Override
	protected String getPostToSocialMediaLabel() {
		return "Post to Twitter";
	}

	@Override
	protected void onLogoutClicked() {
		twitterRemoveStoredToken();
		initSocialMediaEngine();
	}

	public void sendTweet() {
		TwitterListener listener = new TwitterAdapter() {

			@Override
			public void updatedStatus(twitter4j.Status status) {
				onSocialMediaRequestComplete();
				Log.e("Twitter - ", "Successfully updated the status to [" + status.getText() + "].");
			}

			@Override
			public void onException(final TwitterException ex, TwitterMethod method) {
				TwitterCommentsActivityBase.this.runOnUiThread(new Runnable() {
					public void run() {
						// 403 is reported for a duplicate status
						if (ex.getStatusCode() == 403) {
							// For a 403 only the dialog is shown; onSocialMediaRequestError is not
							// called and nothing is sent to the CMS.
							TwitterCommentsActivityBase.this.dismissProgressDialog();
							AlertDialog.Builder dialog = new AlertDialog.Builder(TwitterCommentsActivityBase.this)
									.setTitle(getSocialMediaName())
									.setMessage("You already tweeted that...")
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

										}
									}).setCancelable(false);
							dialog.show();
						} else {
							ex.printStackTrace();
							onSocialMediaRequestError(ex);
						}
					}
				});
			}
		};

		try {
			// Builds a fresh instance for each send with the static VarsBase consumer pair and the
			// current accessToken, so listeners added for earlier requests are not attached to it.
			asyncTwitter = asyncTwitterFactory.getInstance();

			asyncTwitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey,
					VarsBase.socialMedia_TwitterConsumerSecret);
			asyncTwitter.setOAuthAccessToken(accessToken);
			asyncTwitter.addListener(listener);

			// Returns at once; the result comes back through updatedStatus or onException.
			asyncTwitter.updateStatus(getCommentText());

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	protected int getLogoImgRes() {
		return R.drawable.twitter_logo_small;
	}

	@Override
	protected void initSocialMediaEngine() {
		this.showProgressDialog("", "Loading...");
		asyncTwitter = asyncTwitterFactory.getInstance();

		asyncTwitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey,
				VarsBase.socialMedia_TwitterConsumerSecret);
		// Clears any access token so the request token is fetched with the consumer pair alone.
		asyncTwitter.setOAuthAccessToken(null);

		Thread requestTokenThrd = new Thread() {
			public void run() {
				try {
					// A blocking network call, which is why it runs on its own thread. The
					// TwitterLogin activity is started from the same thread once the call returns.
					requestToken = asyncTwitter.getOAuthRequestToken(CALLBACK_URL);
					Intent intent = new Intent(TwitterCommentsActivityBase.this, TwitterLogin.class);
					intent.putExtra("auth_url", requestToken.getAuthorizationURL());
					intent.putExtra("CALLBACK_URL_KEY", CALLBACK_URL);
					startActivityForResult(intent, 0);

				} catch (final TwitterException e) {
					TwitterCommentsActivityBase.this.runOnUiThread(new Runnable() {
						public void run() {
							onInitSocialMediaEngineError(e);
						}
					});
				} catch (final Exception e) {
					TwitterCommentsActivityBase.this.runOnUiThread(new Runnable() {
						public void run() {
							onInitSocialMediaEngineError(e);
						}
					});
				}
			}
		};
		requestTokenThrd.start();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		// Result codes other than OK and CANCELED are ignored, and the Loading dialog from
		// initSocialMediaEngine stays open.
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			this.showProgressDialog("", "Loading...");
			asyncTwitter = asyncTwitterFactory.getInstance();
			asyncTwitter.setOAuthConsumer(VarsBase.socialMedia_TwitterConsumerKey,
					VarsBase.socialMedia_TwitterConsumerSecret);

			final AsyncTask<String, Void, AccessToken> getOAuthAccessTokenTask = new AsyncTask<String, Void, AccessToken>() {
				protected AccessToken doInBackground(String... args) {
					AccessToken accessToken = null;

					try {

						// Uses the requestToken saved by initSocialMediaEngine. A TwitterException
						// leaves the result null, which onPostExecute reports as an init error.
						accessToken = asyncTwitter.getOAuthAccessToken(requestToken, args[0]);

					} catch (final TwitterException e) {
						e.printStackTrace();
					}

					return accessToken;
				}

				protected void onPostExecute(AccessToken result) {
					if (result == null) {
						onInitSocialMediaEngineError();
						return;
					}
					accessToken = result;
					SharedPreferences pref = TwitterCommentsActivityBase.this.getSharedPreferences(PREFERENCE_NAME, 0);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(PREF_KEY_TOKEN, accessToken.getToken());
					editor.putString(PREF_KEY_SECRET, accessToken.getTokenSecret());
					// commit writes synchronously, so the pair is stored before
					// getTwitterUserSocialMedia runs.
					editor.commit();

					getTwitterUserSocialMedia();
				}
			};

			// Takes the verifier from the "oauth_verifier" extra; if the result intent has no
			// extras, getExtras() returns null and this line throws.
			getOAuthAccessTokenTask.execute(intent.getExtras().getString("oauth_verifier"));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, intent);
			onInitSocialMediaEngineCancelled();
		}
	}

	/**
	 * Starts URL shortening and credential verification side by side. Success marks the engine
	 * ready; any failure, such as a revoked saved token, restarts the full login.
	 */
	private void getTwitterUserSocialMedia() {
		// Resetting the counter gives each startup its own two automatic attempts.
		shortenUrlAttemptCnt = 0;
		shortenUrl(getExternalArticleUrl_Regular());
		asyncTwitter.setOAuthAccessToken(accessToken);
		// The listener goes on whichever instance asyncTwitter holds now, so accessToken must be
		// set on that same instance first.
		asyncTwitter.addListener(new TwitterAdapter() {
			@Override
			public void verifiedCredentials(User user) {
				currentUser = user;
				profileImage = user.getBiggerProfileImageURLHttps();
				onSocialMediaEngineReady();
			}

			@Override
			public void onException(final TwitterException ex, TwitterMethod method) {
				ex.printStackTrace();
				initSocialMediaEngine();
			}
		});
		asyncTwitter.verifyCredentials();
	}

	public void twitterRemoveStoredToken() {

		SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(PREF_KEY_TOKEN);
		editor.remove(PREF_KEY_SECRET);
		editor.commit();
	}

	@Override
	protected String getArticleLinkText() {
		// Without an article the text ends in "article - " with no title.
		return (article != null ? VarsBase.socialMedia_PublisherName + " article - " + article.getTitle()
				: VarsBase.socialMedia_PublisherName + " article - ");
	}

	@Override
	protected String getExternalArticleUrl() {
		return ((externalArticleUrlShortened != null && externalArticleUrlShortened.length() > 0) ? externalArticleUrlShortened
				: getExternalArticleUrl_Regular());
	}

	protected void onUrlShortenError() {
		// The counter is raised inside the shortenUrl thread. Trace: the first try sets it to 1
		// and fails, 1 < 2 retries; the retry sets it to 2 and fails, 2 < 2 is false, so the
		// dialog shows. The Retry button does not reset the counter, so each later failure shows
		// the dialog again at once.
		if (shortenUrlAttemptCnt < 2) {
			shortenUrl(getExternalArticleUrl_Regular());
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(TwitterCommentsActivityBase.this)
					.setTitle(getSocialMediaName())
					.setMessage("Can't to connect to " + getSocialMediaName() + ".")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							shortenUrl(getExternalArticleUrl_Regular());
							TwitterCommentsActivityBase.this.showProgressDialog("", "Loading...");
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel leaves this screen entirely: it clears flags, opens the
							// current issue and finishes.
							clearFlags();
							openCurrentIssue();
							finish();
						}
					}).setCancelable(false);
			dialog.show();
			dismissProgressDialog();
		}
	}

	protected void onUrlShortenComplete(String shortUrl) {
		// With no article the short URL is dropped and shortUrlReady stays false.
		if (article != null) {
			externalArticleUrlShortened = shortUrl;
			// Prefills the comment box with the title and the short URL; the short URL is stored
			// just above, so getExternalArticleUrl returns it.
			commentEditTxt.setText(article.getTitle() + " - " + getExternalArticleUrl());
			shortUrlReady = true;
			if (socialMediaReady)
				dismissProgressDialog();
		}
	}

	/**
	 * Joins lines with no separators, since readLine strips line breaks. An IOException ends the
	 * loop and returns what was read so far.
	 */
	private StringBuilder inputStreamToString(final InputStream is) {
		final StringBuilder total = new StringBuilder();
		final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total;
	}

	/**
	 * Increased on worker threads and reset on the calling thread, with no synchronisation between
	 * them.
	 */
	int shortenUrlAttemptCnt = 0;

	protected void shortenUrl(final String longUrl) {
		new Thread(new Runnable() {
			public void run() {
				shortenUrlAttemptCnt++;
				// The unencoded URL stays in place only if the UTF-8 encoding call throws.
				String reqUrl = getResources().getString(R.string.short_url_api) + longUrl;
				try {
					reqUrl = getResources().getString(R.string.short_url_api) + URLEncoder.encode(longUrl, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				}

				// An empty response counts as a failure and goes to onUrlShortenError.
				final String shortUrl = HttpConnection.shortUrl(reqUrl).toString();

				if (shortUrl.isEmpty()) {
					// Both outcomes are handed to the UI thread, because their handlers show
					// dialogs and edit views.
					runOnUiThread(new Runnable() {
						public void run() {
							onUrlShortenError();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							onUrlShortenComplete(shortUrl);
						}
					});
				}

			}
		}).start();
	}

	@Override
	protected String getSocialMediaName() {
		return "Twitter";
	}
}

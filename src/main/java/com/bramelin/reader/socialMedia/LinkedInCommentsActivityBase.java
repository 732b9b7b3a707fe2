/*
 * Runs the LinkedIn comments screen. On creation it reads a saved access token and secret from
 * shared preferences. If either is missing, it fetches an OAuth request token on a worker thread,
 * stores that token's secret and opens a login activity with the authorization URL. When the login
 * activity returns OK, the callback's token and verifier are exchanged for an access token, which
 * is saved and used to build the API client and load the current user's profile, while the article
 * URL is shortened in parallel. The progress dialog closes when the profile is ready; a finished
 * shortening closes it only if the profile is already ready. Submitting sends the comment to the
 * CMS and, when chosen, shares it on LinkedIn.
 */
package com.bramelin.reader.socialMedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientException;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.VisibilityType;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LinkedInCommentsActivityBase extends CommentsActivityBase {

    static final String OAUTH_CALLBACK_SCHEME 				= "x-oauthflow-linkedin";
    static final String OAUTH_CALLBACK_HOST 				= "litestcalback";
		
    static final String OAUTH_CALLBACK_URL 					= String.format("%s://%s", OAUTH_CALLBACK_SCHEME, OAUTH_CALLBACK_HOST);

    static final String CONSUMER_KEY 						= VarsBase.socialMedia_LinkedInConsumerKey;
    static final String CONSUMER_SECRET 					= VarsBase.socialMedia_LinkedInConsumerSecret;

    /**
     * Two scope names joined with '+', passed to the OAuth service when it is created below.
     */
    public static String scopeParams = "r_fullprofile+w_share";

    /**
     * Name of the preferences file holding the access token, its secret and the pending
     * request-token secret. Every access in this class opens it with mode 0 (private).
     */
    static final String OAUTH_PREF 							= "LIKEDIN_OAUTH";
    static final String PREF_TOKEN 							= "token";
    static final String PREF_TOKENSECRET 					= "tokenSecret";
    /**
     * This secret exists only between requesting a request token and exchanging it. It is removed
     * once the access token is stored.
     */
    static final String PREF_REQTOKENSECRET 				= "requestTokenSecret";

    static final String OAUTH_QUERY_TOKEN 					= "oauth_token";
    static final String OAUTH_QUERY_VERIFIER 				= "oauth_verifier";
    static final String OAUTH_QUERY_PROBLEM 				= "oauth_problem";
	
    /**
     * Used twice per login: once to get a request token and once to trade it for an access token.
     */
    final LinkedInOAuthService oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(
			CONSUMER_KEY,
			CONSUMER_SECRET,
			scopeParams
			);

    final LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance(
			CONSUMER_KEY,
			CONSUMER_SECRET);

    /**
     * Assigned in requestLinkedInUserInfo before the profile fetch. postToLinkedIn calls it
     * directly, so a share needs a completed init first.
     */
    private LinkedInApiClient linkedInApiClient 			= null;
    private String externalArticleUrlShortened 				= null;
    private boolean shortUrlReady 							= false;
    private boolean socialMediaReady 						= false;
    /**
     * Counts shortening attempts and is reset to 0 at each login. shortenUrl increments it, so the
     * first attempt makes it 1. A failure then retries once silently (count 2), and a second
     * failure shows the retry dialog.
     */
    int shortenUrlAttemptCnt 								= 0;

    private Person linkedInUser 							= null;
    private String profileImage 							= null;
    
    // ************************************************************************
    // Base override fundtions
    // ************************************************************************
    @Override
    public int getLayoutResId() { return R.layout.comments; }    
    @Override
    protected String getPostToSocialMediaLabel() { return "Post to LinkedIn";}
    ;
    
    @Override
    protected void onCancelClicked() { 
		finish();
    }
    
    @Override
    protected void onSubmitClicked() {
    	// Resets all four status flags before a new send so results of an earlier submit do not
    	// carry over.
    	cmsRequestDone = false;
    	cmsRequestFailed = false;
    	socialMediaRequestDone = false;
    	socialMediaRequestFailed = false;
    	showProgressDialog("", "Sending...");
    	// The CMS request is always sent. The LinkedIn share runs only when the
    	// post-to-social-media option is set.
    	sendCommentToCms(getArticleGuid(), getSocialMediaName(), this.getCmsDisplayUserName(), this.getPictureId(), this.getLocation(), this.getCommentText(), this.getPostToCms(), profileImage);
    	if (this.getPostToSocialMedia())
    		postToLinkedIn();
    }
    
    @Override
    protected String getExternalArticleUrl() {
    	String title = article.getTitle();
    	
        try {
			// On failure the raw title is used unchanged. Example: spaces become '+' so the title
			// can sit inside the URL template.
			title = URLEncoder.encode(title, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}	        	    	
        
        // The template receives the article GUID first and the encoded title second.
        String url = String.format(VarsBase.socialMedia_ArticleUrlTemplate, this.getArticleGuid(), title);
		return url;
    }
    
    private void postToLinkedIn() {    	    	
        // The share runs off the UI thread. onPostExecute runs on the UI thread and reports
        // success when no exception came back; otherwise it passes the exception on.
        AsyncTask<Void, Void, Exception> asyncTask = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                Exception ret = null;
                try {                	
                    // Shares the comment text with the article link text, external URL and image,
                    // visible to anyone.
                    linkedInApiClient.postShare(
                    								getCommentText(), 
                    								getArticleLinkText(), 
                    								getExternalArticleUrl(),
                    								getArticleImageUrl(),
                    								VisibilityType.ANYONE
                    							);                    
                } catch (Exception ex) {
                    ret = ex;
                    Log.d(TAG, "Error: " + ret.getMessage());
                }
                return ret;
            }
            
            @Override
            protected void onPostExecute(Exception result) {
            	if (result == null)
            		onSocialMediaRequestComplete();
            	else
            		onSocialMediaRequestError(result);
            }
        };
        asyncTask.execute();        
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    
    @Override
    protected void onLogoutClicked() {
		// Removes all three stored values, so the following init finds no token and starts a fresh
		// authorization.
		SharedPreferences prefs = getSharedPreferences(OAUTH_PREF, 0);
		prefs.edit()
				.remove(PREF_TOKEN)
				.remove(PREF_TOKENSECRET)
				.remove(PREF_REQTOKENSECRET)
				.commit();		
		
		initSocialMediaEngine();
    }

    @Override
    protected String getArticleLinkText() {
        return VarsBase.socialMedia_PublisherName + " article - " + article.getTitle();
    }    

    @Override
    protected int getLogoImgRes() { return R.drawable.linkedin_logo_small; }

    
    @Override
    protected void initSocialMediaEngine() {
    	// Clears both readiness flags. onSocialMediaEngineReady and onUrlShortenComplete set them
    	// again.
    	showProgressDialog("", "Loading...");
    	socialMediaReady = false;
    	shortUrlReady = false;
		SharedPreferences prefs = getSharedPreferences(OAUTH_PREF, 0);
		String token = prefs.getString(PREF_TOKEN, null);
		String tokenSecret = prefs.getString(PREF_TOKENSECRET, null);

        // A saved login is reused only when both token and secret are present; otherwise a new
        // OAuth handshake starts.
        if (token != null && tokenSecret != null) {
        	LinkedInAccessToken accessToken = new LinkedInAccessToken(token, tokenSecret);
        	requestLinkedInUserInfo(accessToken);
        } else {
        	new Thread() {
    	        @Override
    	        public void run() {
    	          try {
    	            // A network call, hence the worker thread. The callback URL is where the
    	            // service redirects after the user authorizes.
    	            final LinkedInRequestToken liToken = oAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
    	            liToken.getAuthorizationUrl();

    	            // The request-token secret must outlive this thread. The exchange in
    	            // onActivityResult rebuilds the request token from the returned token and this
    	            // stored secret.
    	            getSharedPreferences(OAUTH_PREF, 0).edit()
    	                  .putString(PREF_REQTOKENSECRET, liToken.getTokenSecret())
    	                  .commit();

    	            Intent intent = new Intent(LinkedInCommentsActivityBase.this, TwitterLogin.class);
    	            intent.putExtra("auth_url", liToken.getAuthorizationUrl());
    	            intent.putExtra("CALLBACK_URL_KEY", OAUTH_CALLBACK_URL);
    	            // Request code 0. The result arrives in onActivityResult, carrying the
    	            // callback URL in the CALLBACK_URL_KEY extra.
    	            startActivityForResult(intent, 0);
    	          }
    	          catch (final Exception ex) {
    	        	  // Any failure, network errors included, is reported from this worker thread.
    	        	  onInitSocialMediaEngineError(ex);
    	          }
    	        }    	      
    	      }.start();
        }
    }
    
    @Override
    protected void onSocialMediaEngineReady() {
    	// Without a profile, only the ready flag is set and the dialog is closed.
    	if (linkedInUser != null) {
	    	// Joins first and last name with one space, e.g. 'First' and 'Last' give 'First Last'.
	    	// The result also becomes currentUserId.
	    	final String userName = linkedInUser.getFirstName() + " " + linkedInUser.getLastName();
	    	this.currentUserId = userName;

	    	if ((userName) != null && (loggedInAsTxt != null) && (myNameEditTxt != null)) {
				// Posted to the view so both text updates run on its UI thread.
				loggedInAsTxt.post(new Runnable() {
					
					@Override
					public void run() {											
						loggedInAsTxt.setText("Logged in as " + userName);
						myNameEditTxt.setText(userName);						
					}
				});	    		
	    	}    	
    	}
    	socialMediaReady = true;
    	dismissProgressDialog();
    }
    
    @Override
    protected String getSocialMediaName() {    	
    	return "LinkedIn";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Login or token reuse starts as soon as the screen is created.
        initSocialMediaEngine();   
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled. Any other code is ignored, and super is
        // not called for it.
        if (resultCode == RESULT_OK) {
        	super.onActivityResult(requestCode, resultCode, data);
        	showProgressDialog("", "Loading...");
        	// The callback URL comes back under the same extra key that was sent to the login
        	// activity, so getExtras() must be non-null here.
        	String callback_url = data.getExtras().getString("CALLBACK_URL_KEY");
    		final Uri uri = callback_url == null ? null : Uri.parse(callback_url);

    		if (uri != null && uri.getScheme().equals(OAUTH_CALLBACK_SCHEME)) {
    			

    			// An oauth_problem parameter means authorization failed or was refused.
    			final String problem = uri.getQueryParameter(OAUTH_QUERY_PROBLEM);

    			if (problem == null) {
  	            	new Thread() {
  	        	        @Override
  	        	        public void run() {

  	        				SharedPreferences prefs = getSharedPreferences(OAUTH_PREF, 0);	    	            	
  	        	            // Rebuilt from the token in the callback and the secret stored before
  	        	            // the login screen opened. A missing stored secret is passed as null.
  	        	            final LinkedInRequestToken requestToken = 
  	        	            		new LinkedInRequestToken(uri.getQueryParameter(OAUTH_QUERY_TOKEN), prefs.getString(PREF_REQTOKENSECRET, null));

  	        	            final LinkedInAccessToken accessToken;
  	        	            try {
  	        	                accessToken = oAuthService.getOAuthAccessToken(requestToken,
  	        	                    uri.getQueryParameter(OAUTH_QUERY_VERIFIER));
  	        	            } catch (final Exception ex) {
  	        	                onInitSocialMediaEngineError(ex);
  	        	                return;
  	        	            }

  	        	            // Saves the access token for reuse by the next init and drops the
  	        	            // request-token secret, which is no longer needed.
  	        	            getSharedPreferences(OAUTH_PREF, 0).edit()
  	        	                  .putString(PREF_TOKEN, accessToken.getToken())
  	        	                  .putString(PREF_TOKENSECRET, accessToken.getTokenSecret())
  	        	                  .remove(PREF_REQTOKENSECRET)
  	        	                  .commit();
  	        	            
  	        	            requestLinkedInUserInfo(accessToken);
  	        	        }    	      
  	        	      }.start();
    			} else {
    				onInitSocialMediaEngineError();
    			}
    		}
        } else if (resultCode == RESULT_CANCELED) {
        	super.onActivityResult(requestCode, resultCode, data);
        	onInitSocialMediaEngineCancelled();
        } 
    }

    /**
     * Same removal as onLogoutClicked, but init is not restarted. Called when the API rejects the
     * saved token.
     */
    void clearTokens() {
          getSharedPreferences(OAUTH_PREF, 0).edit()
                  .remove(PREF_TOKEN)
                  .remove(PREF_TOKENSECRET)
                  .remove(PREF_REQTOKENSECRET)
                  .commit();    	  
    }
    
    protected void onUrlShortenError() {
    	// A count below 2 means only the first attempt has run, so one silent retry is made with
    	// the regular URL.
    	if (shortenUrlAttemptCnt < 2)
    		shortenUrl(getExternalArticleUrl_Regular());
    	else {    	
	        // The dialog cannot be dismissed by tapping outside it. Retry starts another attempt
	        // and reopens the progress dialog; Cancel closes the activity.
	        AlertDialog.Builder adb = new AlertDialog.Builder(this)
	        .setTitle(getSocialMediaName())
	    	.setMessage("Can't to connect to " + getSocialMediaName() + ".")
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		shortenUrl(getExternalArticleUrl_Regular());
		    		showProgressDialog("", "Loading...");
		    	}})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            finish();
		    	}})
		    .setCancelable(false);
		    adb.show();
		    dismissProgressDialog();
    	}
    }
    
    private void requestLinkedInUserInfo(final LinkedInAccessToken accessToken) {    	
		// Each login restarts the retry count and starts shortening in parallel with the profile
		// fetch.
		shortenUrlAttemptCnt = 0;
		shortenUrl(getExternalArticleUrl_Regular());

        new Thread() {
            @Override
            public void run() {
            	// Locking on the class object serializes client creation and profile fetch across
            	// all instances of this activity.
            	synchronized(LinkedInCommentsActivityBase.class) {
	            	
	            	linkedInApiClient = factory.createLinkedInApiClient(accessToken);
	            	try {
	            		// A network call. On success the ready callback is moved to the UI thread
	            		// because it touches views and dialogs.
	            		linkedInUser = linkedInApiClient.getProfileForCurrentUser();
	            		
	            		LinkedInCommentsActivityBase.this.runOnUiThread(new Runnable() {	                    	
		                    @Override
		                    public void run() {
		                    	onSocialMediaEngineReady();		                    	
		                    }
		                });	    		            		
	            				            		
	            	} catch(LinkedInApiClientException ex) {	            		
	            		Log.d(TAG, "Error: " + ex.getMessage());
	            		// An API exception drops the saved tokens so the next init performs a full
	            		// authorization.
	            		clearTokens();
	            		onInitSocialMediaEngineError();
	            	} catch(Exception ex) {
	            		// Other failures report the error but keep the stored tokens.
	            		Log.d(TAG, "Error: " + ex.getMessage());
	            		onInitSocialMediaEngineError();
	            	}
            	}
            }   	      
        }.start();
    }

    protected void shortenUrl(final String longUrl) {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				shortenUrlAttemptCnt++;
				// The unencoded form is used only if UTF-8 encoding throws.
				String reqUrl = getResources().getString(R.string.short_url_api) + longUrl;
            	try {
            		reqUrl = getResources().getString(R.string.short_url_api) + URLEncoder.encode(longUrl, "UTF-8");
            	} catch(UnsupportedEncodingException ex) {
            		ex.printStackTrace();
            		Log.e(CommentsActivityBase.TAG, "Error: " + ex.getMessage());
            	}	            	
	            	    				
			    // An empty result counts as failure and goes to onUrlShortenError; otherwise the
			    // short URL is delivered. Both paths run on the UI thread.
			    final String shortUrl = HttpConnection.shortUrl(reqUrl).toString(); 
			    if (shortUrl.isEmpty()) {	
			    	LinkedInCommentsActivityBase.this.runOnUiThread(new Runnable() {									
	                    @Override
	                    public void run() {
							onUrlShortenError();
	                    }
			    	});
				} else {	                			
					LinkedInCommentsActivityBase.this.runOnUiThread(new Runnable() {									
		                    @Override
		                    public void run() {
		                    	onUrlShortenComplete(shortUrl);
		                    }
			    	});					
				}
			};
		}).start();
    }

    protected void onUrlShortenComplete(String shortUrl) {
    	this.externalArticleUrlShortened = shortUrl;
		// If the profile is not loaded yet, the dialog stays open until onSocialMediaEngineReady
		// closes it.
		shortUrlReady = true;    		        	
		if (socialMediaReady)
			dismissProgressDialog();	    	
    }

    /**
     * Handles a callback URI delivered as a new intent. It performs the same token exchange as
     * onActivityResult, but in an AsyncTask, and only stores the tokens and logs success.
     */
    void finishAuthenticate(final Uri uri) {
    	if (uri != null && uri.getScheme().equals(OAUTH_CALLBACK_SCHEME)) {
			final String problem = uri.getQueryParameter(OAUTH_QUERY_PROBLEM);

			if (problem == null) {
	            new AsyncTask<Void, Void, LinkedInAccessToken>() {
	                @Override
	                protected LinkedInAccessToken doInBackground(Void... params) {
						SharedPreferences prefs = getSharedPreferences(OAUTH_PREF, 0);	    	            	
	    	            final LinkedInRequestToken requestToken = 
	    	            		new LinkedInRequestToken(uri.getQueryParameter(OAUTH_QUERY_TOKEN), prefs.getString(PREF_REQTOKENSECRET, null));
	    	            final LinkedInAccessToken accessToken;
	    	            try {
	    	                accessToken = oAuthService.getOAuthAccessToken(requestToken, uri.getQueryParameter(OAUTH_QUERY_VERIFIER));
	    	            } catch (Exception ex) {
	    	                Log.d(TAG, "Error: " + ex.getMessage());
	    	                // A null result tells onPostExecute the exchange failed, and nothing
	    	                // is stored.
	    	                return null;
	    	            }
	    	            getSharedPreferences(OAUTH_PREF, 0).edit()
	    	                  .putString(PREF_TOKEN, accessToken.getToken())
	    	                  .putString(PREF_TOKENSECRET, accessToken.getTokenSecret())
	    	                  .remove(PREF_REQTOKENSECRET)
	    	                  .commit();
	    	            
	                    return accessToken;
	                }
	                @Override
	                protected void onPostExecute(LinkedInAccessToken accessToken) {
	                    if (accessToken != null)
	                        Log.d(TAG, "LinkedIn access token received");
	                }
	            }.execute();
			} else {
				// A reported OAuth problem is shown as a toast, then the activity ends.
				Toast.makeText(this, "Appliaction down due OAuth problem: " + problem, Toast.LENGTH_LONG).show();
				finish();
			}    		
    	}
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	// The intent's data URI is treated as the OAuth callback. finishAuthenticate ignores a
    	// null URI.
    	finishAuthenticate(intent.getData());
    }
    
}

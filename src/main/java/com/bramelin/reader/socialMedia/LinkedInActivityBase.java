/*
 * Signs the user in to LinkedIn through the LinkedIn mobile SDK, shows their name, and on submit
 * sends a comment to the CMS and can share the article on LinkedIn. On each resume isLogged either
 * reuses a valid stored session or starts one interactive login, which reports back through
 * onActivityResult and then AuthListener. A signed-in state leads to initUser, which fetches the
 * basic profile, stores currentUserId, fills the name fields and starts getPicture to fill
 * profileImage. onSubmitClicked resets the shared completion flags, sends the CMS comment with
 * profileImage and, if chosen, posts the share, reporting through onSocialMediaRequestComplete or
 * onSocialMediaRequestError.
 */
package com.bramelin.reader.socialMedia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAppErrorCode;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInActivityBase extends CommentsActivityBase {
    private static final String TAG = LinkedInActivityBase.class.getSimpleName();
    public static final String PACKAGE_MOBILE_SDK_SAMPLE_APP = "com.bramelin.obrelio";
    private String url = "https://api.linkedin.com/v1/people/~";
    /**
     * Field selector asking for id, profile URL and picture URLs; getPicture reads only pictureUrl
     * from the reply.
     */
    private String profilePicture = "https://api.linkedin.com/v1/people/~:(id,public-profile-url,picture-url,picture-urls::(original))";
    private String FIRST_NAME = "firstName";
    private String LAST_NAME = "lastName";
    private String ID = "id";
    /**
     * Stays empty until getPicture succeeds, so a submit sent before the picture reply arrives
     * passes it unset to the CMS.
     */
    private String profileImage = "";
    private static final String PICTURE_URL= "pictureUrl";

    private static final String host = "api.linkedin.com";
    private static final String shareUrl = "https://" + host + "/v1/people/~/shares";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        generatePackageHash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLogged();
    }

    /**
     * Makes isLogged start the interactive login at most once per activity instance, so the resume
     * that follows the LinkedIn auth screen does not relaunch it; onDestroy clears it.
     */
    boolean triedLogin = false;

    private void login() {
        // The auth result comes back through onActivityResult, which hands it to the session
        // manager before one of these callbacks runs.
        LISessionManager.getInstance(getApplicationContext()).init(this, buildScope(), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                Log.d(TAG, "OnAuthSuccess");
                onSocialMediaRequestComplete();
                // authentication was successful.  you can now do
                // other calls with the SDK.
                initUser();
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.d(TAG, "OnAuthError: " + error.toString());
                onSocialMediaRequestError(new Exception(error.toString()));
                // Only a user cancel closes the activity; other auth errors are reported and leave
                // it open.
                if (error.getErrorCode() == LIAppErrorCode.USER_CANCELLED) {
                    finish();
                }
            }
        }, true);
    }

    private void getPicture(APIHelper apiHelper) {
        apiHelper.getRequest(this, profilePicture, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                try {
                    JSONObject object = apiResponse.getResponseDataAsJson();
                    // getString throws JSONException if the key is absent, so profileImage then
                    // keeps its earlier value.
                    profileImage = object.getString(PICTURE_URL); //TODO: what if there is no image?
                    Log.d(TAG, "api response: " + apiResponse);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }

            @Override
            public void onApiError(LIApiError error) {
                // Failure here is only logged and not reported as a request error, so a submit
                // still goes ahead without a picture.
                Log.d(TAG, "Error: " + error.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        triedLogin = false;
        super.onDestroy();
    }

    /**
     * Called after a fresh login and on every resume with a valid session, so the profile is
     * fetched again each time.
     */
    private void initUser() {
        final APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
        apiHelper.getRequest(this, url, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                // Success!
                Log.d(TAG, "Success");
                try {
                    // Get the full basic profile data.
                    final JSONObject response = apiResponse.getResponseDataAsJson();
                    // Any missing name or id key throws here, skipping the picture request and the
                    // UI update below.
                    final String firstName = response.getString(FIRST_NAME);
                    final String lastName = response.getString(LAST_NAME);
                    final String userName = firstName + " " + lastName;
                    currentUserId = response.getString(ID);
                    // Started only after currentUserId is set; it runs alongside the UI update and
                    // fills profileImage later.
                    getPicture(apiHelper);
                    if (userName != null && loggedInAsTxt != null && myNameEditTxt != null) {
                        // Posting to the view's queue runs the setText calls on the UI thread,
                        // since this callback may not be on it.
                        loggedInAsTxt.post(new Runnable() {
                            @Override
                            public void run() {
                                loggedInAsTxt.setText("Logged in as " + userName);
                                myNameEditTxt.setText(userName);
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiError(LIApiError liApiError) {
                // Error making GET request!
                Log.d(TAG, "OnAuthError: " + liApiError.toString());
                onSocialMediaRequestError(new Exception(liApiError.toString()));
            }
        });

    }

    void generatePackageHash() {
        try {
            // Reads the signing certificates of the package named by VarsBase.consumerName and
            // logs the package name and a Base64 SHA digest of each; nothing is stored.
            PackageInfo info = getPackageManager().getPackageInfo(VarsBase.consumerName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "Package name: " + info.packageName);
                Log.d(TAG, "Package hash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forwarding completes the auth flow started in login; without it neither auth
        // callback would fire.
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSocialMediaEngineReady() {

    }

    @Override
    protected void initSocialMediaEngine() {

    }

    @Override
    protected String getPostToSocialMediaLabel() {
        return "Post to LinkedIn";
    }

    @Override
    protected void onCancelClicked() {
        finish();
    }

    @Override
    protected void onSubmitClicked() {
        // Cleared before either request starts, so only the callbacks of this submit set them.
        cmsRequestDone = false;
        cmsRequestFailed = false;
        socialMediaRequestDone = false;
        socialMediaRequestFailed = false;
        showProgressDialog("", "Sending...");
        sendCommentToCms(getArticleGuid(), getSocialMediaName(), getCmsDisplayUserName(), getPictureId(), getLocation(), getCommentText(), getPostToCms(), profileImage);

        // When sharing is off only the CMS request is made.
        if (getPostToSocialMedia()) {
            postToLinkedIn();
        }
    }

    private void postToLinkedIn() {
        // With no article nothing is posted and no completion or error is reported for the social
        // media request.
        if (article != null) {
            // Comment and title go through JSONObject.quote, which adds the quotes and escapes, so
            // He said "hi" becomes "He said \"hi\""; the URLs are placed raw between literal
            // quotes and the description is always empty.
            final String shareJsonText = "{ "
                    + "\n   \"comment\":" + JSONObject.quote(getCommentText()) + ","
                    + "   \"visibility\":{"
                    + "       \"code\":\"anyone\""
                    + "   },"
                    + "   \"content\":{"
                    + "       \"title\":" + JSONObject.quote(getArticleLinkText()) + ","
                    + "      \"description\":\"" + "" + "\","
                    + "      \"submitted-url\":\"" + getExternalArticleUrl() + "\","
                    + "      \"submitted-image-url\":\"" + Uri.parse(getArticleImageUrl()) + "\"" +
                    "   }" +
                    "}";
            Log.d(TAG, "Article link: " + getExternalArticleUrl());
            Log.d(TAG, "Image link: " + Uri.parse(getArticleImageUrl()));
            final APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
            apiHelper.postRequest(this, shareUrl, shareJsonText, new ApiListener() {
                @Override
                public void onApiSuccess(ApiResponse apiResponse) {
                    Log.d(TAG, "OnApiSuccess: " + apiResponse.toString());
                    onSocialMediaRequestComplete();
                }

                @Override
                public void onApiError(LIApiError error) {
                    // Error making POST request!
                    Log.d(TAG, "Error: " + error.toString());
                    onSocialMediaRequestError(new Exception(error.toString()));
                }
            });
        }
    }

    @Override
    protected void onLogoutClicked() {
        // If the user was signed in from a stored session, triedLogin is still false, so isLogged
        // below starts a new login at once; after an earlier interactive login it does not.
        LISessionManager.getInstance(getApplicationContext()).clearSession();
        loggedInAsTxt.post(new Runnable() {
            @Override
            public void run() {
                loggedInAsTxt.setText("Logged in as ");
                myNameEditTxt.setText("");
            }
        });
        isLogged();
        showReLoginInformationDialog();
    }

    @Override
    protected int getLogoImgRes() {
        return R.drawable.linkedin_logo_small;
    }

    @Override
    protected String getSocialMediaName() {
        return "LinkedIn";
    }

    @Override
    protected String getArticleLinkText() {
        // With publisher name P and title T this gives "P article - T"; with no article it ends at
        // the dash.
        return (article != null ? VarsBase.socialMedia_PublisherName + " article - " + article.getTitle() : VarsBase.socialMedia_PublisherName + " article - ");
    }

    @Override
    public int getLayoutResId() {
        return R.layout.comments;
    }

    private boolean isLogged() {
        boolean result = false;
        final LISessionManager sessionManager = LISessionManager.getInstance(getApplicationContext());
        final LISession session = sessionManager.getSession();
        // A valid session is re-initialised with its stored access token and the profile is
        // fetched without showing the login screen.
        final boolean accessTokenValid = session.isValid();
        if (accessTokenValid) {
            result = true;
            Log.d(TAG, "Is logged");
            LISessionManager.getInstance(getApplicationContext()).init(session.getAccessToken());
            initUser();
        } else {
            if (!triedLogin) {
                triedLogin = true;
                login();
            }
        }
        return result;
    }

    // Build the list of member permissions our LinkedIn session requires
    private static Scope buildScope() {
        // Basic profile read covers initUser and getPicture; share write covers postToLinkedIn.
        return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
    }

}

/*
 * Watches Facebook SDK access-token changes on behalf of a Facebook comment screen, which is
 * passed in and stored. Its only reaction to a change is to log the old and new tokens at error
 * level.
 */
package com.bramelin.reader.socialMedia;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

public class FacebookAccessTokenTracker extends AccessTokenTracker {

	private static final String TAG = FacebookAccessTokenTracker.class.getSimpleName();
	FacebookActivityBase facebookActivityBase = null;
	public FacebookAccessTokenTracker(FacebookActivityBase facebookActivityBase) {
		super();
		
		this.facebookActivityBase = facebookActivityBase;
	}

	@Override
	protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
		Log.e(TAG, "current accesToeknChange: oldAccesToken: " + oldAccessToken + " currentAccessToken: " + currentAccessToken );
	}
}

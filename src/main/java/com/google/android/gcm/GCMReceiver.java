/*
 * Checks whether Google Play Services can be used on the device, and holds a shared broadcast
 * receiver. For any intent it receives, that receiver calls GCMMessaging.isTokenSentToServer with
 * the receiving context.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GCMReceiver {

    private static final String TAG = GCMReceiver.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Checks whether Google Play Services is available on the device and logs
     * the reason when it is not.
     */
    public static boolean checkPlayServices(Context c) {
        Context context = c;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false. A recoverable error and an unsupported
        // device differ only in the log level and message.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.d(TAG, "Play services not work");
            } else {
                Log.i(TAG, "This device is not supported.");
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * A single static instance; the intent's contents are ignored.
     */
    public static BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GCMMessaging.isTokenSentToServer(context);
        }
    };
}

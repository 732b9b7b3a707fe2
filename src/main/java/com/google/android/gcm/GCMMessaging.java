package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * GCM token state kept in the app's default SharedPreferences: the registration id and whether it
 * has been sent to the server.
 */
public class GCMMessaging {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * The stored registration id, or "" when the device has none yet.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isTokenSentToServer(Context context) {
        return getPreferences(context).getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public static void setSentTokenToServer(Context context, boolean sent) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SENT_TOKEN_TO_SERVER, sent);
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

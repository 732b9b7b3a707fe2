package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bramelin.reader.lib.helper.Util;

/**
 * GCM token state kept in the app's default SharedPreferences: the registration id and whether it
 * has been sent to the server; and the registration request to the push service.
 */
public class GCMMessaging {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String REQUEST_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";

    /**
     * Asks the push service, the first service that answers the C2DM REGISTER intent, for a
     * registration id for the sender. The id comes back as a REGISTRATION broadcast, which the C2DM
     * receiver hands to the app's C2DMReceiver service.
     */
    public static void register(Context context, String senderId) {
        Intent intent = Util.firstServiceIntent(context, REQUEST_REGISTRATION);
        if (intent == null) {
            return;
        }
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    /**
     * The stored registration id, or "" when the device has none yet.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.commit();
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

/*
 * Stand-in for com.google.android.c2dm.C2DMBaseReceiver, the base service of the old Cloud to
 * Device Messaging client library (never published as an artifact). The intents the system
 * delivers to the service are handed on: a received message to onMessage, an "error" extra to
 * onError, and the "registration_id" of a registration broadcast to onRegistered.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    /**
     * @param senderId the C2DM/GCM sender the app registered with; it also names the worker thread
     */
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /** Called with the id the push service gave the app; the library's own does nothing. */
    public void onRegistered(Context context, String registrationId) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (RECEIVE_ACTION.equals(intent.getAction())) {
            onMessage(this, intent);
        } else {
            String error = intent.getStringExtra(EXTRA_ERROR);
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (error != null) {
                onError(this, error);
            } else if (REGISTRATION_ACTION.equals(intent.getAction()) && registrationId != null) {
                onRegistered(this, registrationId);
            }
        }
    }
}

/*
 * Stand-in for the device's C2DM/GCM push service, the one that answers the
 * com.google.android.c2dm.intent.REGISTER intent. Each registration request gets a new random
 * registration id, broadcast as com.google.android.c2dm.intent.REGISTRATION with the extra
 * "registration_id" to the package that made the request's "app" PendingIntent; a request without
 * a sender gets the extra "error" INVALID_SENDER instead. It sends no messages: a message comes as
 * a com.google.android.c2dm.intent.RECEIVE broadcast from whoever plays the service's part.
 */
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.UUID;

public class PushService extends Service {
    private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent app = intent.getParcelableExtra("app");
        if (app != null) {
            Intent answer = new Intent(REGISTRATION_ACTION).setPackage(app.getCreatorPackage());
            if (TextUtils.isEmpty(intent.getStringExtra("sender"))) {
                answer.putExtra("error", "INVALID_SENDER");
            } else {
                answer.putExtra("registration_id", UUID.randomUUID().toString());
            }
            sendBroadcast(answer);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Handles C2DM push callbacks: a registration ID is stored through GCMMessaging, and each incoming
 * message becomes a notification that opens the application's issue list. From Jelly Bean on the
 * notification is built with NotificationCompat, and before that with the older Notification API;
 * both auto-cancel and play the default sound.
 */
package com.bramelin.reader.c2dm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.gcm.GCMMessaging;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;

public class C2DMReaderLibReceiverBase extends C2DMBaseReceiver {

	public static final String C2DM_MESSAGE_EXTRA = "message";
	public static final String C2DM_ACCOUNT_EXTRA = "account_name";
	public static final String C2DM_MESSAGE_SYNC = "sync";
	
	public C2DMReaderLibReceiverBase() {
		// The sender ID from VarsBase is handed to the base receiver.
		super(VarsBase.GCM_SENDER);
	}

	@Override
	public void onError(Context context, String errorId) {

	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		GCMMessaging.setRegistrationId(context, registrationId);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onMessage(Context context, Intent intent) {

		String message = intent.getExtras().getString(C2DM_MESSAGE_EXTRA);
		ReaderLibApplicationBase readerLibApplicationBase = (ReaderLibApplicationBase) getApplication();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The target activity class comes from the application object, so the running
		// ReaderLibApplicationBase decides where a tap leads.
		Intent uiIntent = new Intent(this, readerLibApplicationBase.getIssueListClass());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
			nBuilder.setSmallIcon(android.R.drawable.sym_action_email);
			nBuilder.setContentTitle(readerLibApplicationBase.getAppName());
			nBuilder.setTicker(message);
			nBuilder.setWhen(System.currentTimeMillis());
			nBuilder.setDefaults(Notification.DEFAULT_SOUND);
			nBuilder.setAutoCancel(true);
			nBuilder.setContentText(message);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, uiIntent, 0);
			nBuilder.setContentIntent(contentIntent);
			// Both branches use ID 1, so each new message replaces the previous notification
			// instead of adding another.
			nm.notify(1, nBuilder.build());
		} else {
			Notification n = new Notification(android.R.drawable.sym_action_email,
					message, 
					System.currentTimeMillis());
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.defaults = Notification.DEFAULT_SOUND;
			PendingIntent pi = PendingIntent.getActivity(this, 0, uiIntent, 0);
			n.setLatestEventInfo(this, readerLibApplicationBase.getAppName(), message, pi);
			nm.notify(1, n);
		}
	}

}

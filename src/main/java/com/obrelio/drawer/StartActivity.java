/*
 * Start screen that waits two seconds, then chooses between continuing via measureScreen, running
 * a login check, or showing a retry dialog. The choice depends on network availability, the
 * dynamic config file's login flag and any stored username. The login check in start runs on a
 * worker thread and opens LoginWebBase, finishing this screen, when the device is not logged in.
 * The dialog's Retry reruns start, and Cancel closes the activity.
 */
package com.obrelio.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.application.StartActivityBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

public class StartActivity extends StartActivityBase {
    /**
     * Set in onCreate and again when the delayed splash task runs. start reads it from its worker
     * thread.
     */
    private ReaderLibApplicationBase readerLibApplication;

    /**
     * Both dialog buttons share this listener, and which identifies the pressed button.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    start();
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE: {
                    finish();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerLibApplication = ReaderLibApplication.getInstance();

        setContentView(R.layout.activity_start);
    }

    @Override
    protected void showSplashScreen() {
        // A Handler created without arguments posts to the looper of the thread that calls this
        // method.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readerLibApplication = ReaderLibApplication.getInstance();

                // Example: offline, with no valid config file and a stored username, so
                // measureScreen runs. With no username, the retry dialog appears instead.
                if (readerLibApplication.isNetworkAvailable()) {
                    if (VarsBase.useDynamicConfigFile && (readerLibApplication.dynamicConfigFile != null) && readerLibApplication.dynamicConfigFile.isValid()) {
                        if (readerLibApplication.dynamicConfigFile.getShowLoginScreenOnStart()) {
                            start();
                        } else {
                            measureScreen();
                        }
                    } else {
                        measureScreen();
                    }
                } else {
                    // Offline with a valid config that requires login goes straight to the retry
                    // dialog instead of start.
                    if (VarsBase.useDynamicConfigFile && (readerLibApplication.dynamicConfigFile != null) && readerLibApplication.dynamicConfigFile.isValid()) {
                        if (readerLibApplication.dynamicConfigFile.getShowLoginScreenOnStart()) {
                            showMissingInternetConnectionMessage();
                        } else {
                            measureScreen();
                        }
                    } else {
                        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedInstance();

                        if (TextUtils.isEmpty(sharedPreferencesManager.getUsername())) {
                            showMissingInternetConnectionMessage();
                        } else {
                            measureScreen();
                        }
                    }
                }
            }
        }, 2000);
    }

    private void start() {
        // Work runs on a new thread, which keeps the isDeviceLogged call off the UI thread. Each
        // call starts another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedInstance();

                if (readerLibApplication.isNetworkAvailable()) {

                    //logged device check

                    if (HttpConnection.isDeviceLogged()) {
                        measureScreen();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), LoginWebBase.class);
                        startActivity(intent);
                        // finish removes this screen, so back navigation from the login screen
                        // does not return here.
                        finish();
                    }
                } else {
                    // The network can drop between the splash check and this point, so the offline
                    // username rule is repeated here.
                    if (TextUtils.isEmpty(sharedPreferencesManager.getUsername())) {
                        showMissingInternetConnectionMessage();
                    } else {
                        measureScreen();
                    }
                }
            }
        }).start();
    }

    public void showMissingInternetConnectionMessage() {
        // Posted to the UI thread because start calls this from its worker thread. Each call shows
        // a new dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(StartActivity.this).setMessage("Turn on internet and try again!").setPositiveButton("Retry", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();
            }
        });
    }
}

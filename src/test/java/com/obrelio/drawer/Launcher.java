package com.obrelio.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app on its host, Robolectric: starts the content server stand-in on this
 * machine, points the JVM's HTTP proxy at it, starts StartActivity from the manifest's
 * Application, lets the main looper run, follows each Activity started and prints every screen
 * reached with its visible texts and any dialog. Left out of the default test run; README says
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends WithServer {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int step = 0; step < 20 && activity != null; step++) {
            Host.settle(1000L * Integer.getInteger("launcher.seconds", 5));
            print(activity);
            activity = Host.next(activity);
        }
    }

    static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView(), "     ");
        }
    }

    static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof WebView && Shadows.shadowOf((WebView) view).getLastLoadedUrl() != null) {
            System.out.println(indent + "page: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}

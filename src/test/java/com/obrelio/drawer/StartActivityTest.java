/*
 * Checks what the splash screen opens once its delay has passed. Online it opens
 * ContentWebViewBase and finishes. Offline with no config and no stored username it shows a retry
 * dialog, and offline with a stored username it goes on to ContentWebViewBase. The
 * startedAfterSplash helper lets the delay pass, waits for a started intent and returns it.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the splash, then the issue list, the login gate or the offline prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends WithServer {

    /** Runs the splash and waits, at most a few seconds, for the screen it opens. */
    static Intent startedAfterSplash(ActivityController<StartActivity> controller) {
        // 2100 ms is just past the two-second splash delay.
        Host.settle(2100);
        Host.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null, 5000);
        // The wait only peeks, and this call takes the intent, so later checks see any further
        // starts.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheIssueListAfterTwoSeconds() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // The splash is the first child of the content view, and its second child shows the app
        // name.
        ViewGroup splash = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(controller.get().getString(R.string.app_name), ((TextView) splash.getChildAt(1)).getText().toString());
        Host.settle(1500);
        // At 1500 ms nothing has been started yet, which shows the splash really waits.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        Intent next = startedAfterSplash(controller);
        assertEquals(ContentWebViewBase.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void offlineWithoutAStoredUserAsksToTurnOnTheInternet() {
        // Without a config, without a username and offline, the app has nothing to go on and must
        // ask the user.
        ReaderLibApplicationBase.getInstance().dynamicConfigFile = null;
        SharedPreferencesManager.getSharedInstance().clearUsername();
        Host.goOffline();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Host.settle(2100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on internet and try again!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Retry while still offline shows the same message again in a new dialog, which is why the
        // test waits for a different latest dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Kept in an effectively final local so the lambda can compare against it.
        AlertDialog first = dialog;
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first, 5000);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on internet and try again!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining finishes the start screen without opening any other screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(100);
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void offlineWithAStoredUserGoesOn() {
        ReaderLibApplicationBase.getInstance().dynamicConfigFile = null;
        // A stored username is enough to go on while offline, even without a config.
        SharedPreferencesManager.getSharedInstance().setUsername("demo");
        Host.goOffline();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();

        Intent next = startedAfterSplash(controller);
        assertEquals(ContentWebViewBase.class.getName(), next.getComponent().getClassName());
    }
}

package com.ellerix.mojomasksandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.ellerix.mojomasksandroid.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each creation of MainActivity counts a launch; the rate dialog shows from the 7th launch
 * once 3 days have passed since the first.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private AppHost host;

    /** Launches MainActivity; the rate dialog this launch showed, or null. */
    private AlertDialog launch() {
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == before || !dialog.isShowing()) {
            return null;
        }
        assertEquals("Rate Mojo Masks", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** The device's clock as the rater sees it: its first launch was this many days ago. */
    private void firstLaunchDaysAgo(int days) {
        host.app.getSharedPreferences("AppRater", Context.MODE_PRIVATE).edit()
                .putLong("firstLaunchTime", System.currentTimeMillis() - days * DAY).commit();
    }

    @Test
    public void rateDialogShowsOnlyWhenLaunchesAndDaysAreDueAndNeverAfterNoThanks() throws Exception {
        host = new AppHost();
        assertNull(launch());
        firstLaunchDaysAgo(3);
        for (int i = 2; i <= 6; i++) {
            assertNull("launch " + i, launch());
        }
        firstLaunchDaysAgo(0);
        assertNull(launch());
        firstLaunchDaysAgo(2);
        assertNull(launch());
        firstLaunchDaysAgo(3);
        AlertDialog dialog = launch();
        assertNotNull(dialog);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        firstLaunchDaysAgo(30);
        assertNull(launch());
    }
}

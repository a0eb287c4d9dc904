/*
 * Checks the info panel fragment on MainActivity after start-up and calibration. Opening the panel
 * hides the main UI layout. Each link button must start a view intent for another app, Support
 * must start a mail chooser with app and device details, and Rate must show an alert. Close or
 * Back then hide the panel again. Buttons are found by the text they show, and that text must
 * match exactly one view.
 */
package com.ellerix.mojomasksandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The info panel of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoPanelTest {

    /** Start-up, then calibration, back on the main screen. */
    static AppHost startedToMain() throws Exception {
        // Tapping calibrate hands back to MainActivity, and the wait covers that switch.
        AppHost host = AppHost.startedToCalibration();
        ((CalibrationActivity) host.front()).onCalibrateClick(null);
        host.waitFor("main screen", 30, () -> host.front() instanceof MainActivity);
        return host;
    }

    /** The shown view whose text contains the given text. */
    private static View shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, so the count check guards against a second
        // view with the same text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("views showing " + text, 1, found.size());
        return found.get(0);
    }

    private static View panel(MainActivity main) {
        // The panel is the view of the fragment in infoFragment; the tests read its visibility.
        return main.getFragmentManager().findFragmentById(R.id.infoFragment).getView();
    }

    /** Clicks the button and returns the intent it started for another app. */
    private static Intent click(AppHost host, View root, String text) throws Exception {
        // Counted first, so the new intent sits at index before; for example, with 2 intents
        // already recorded, the button's intent must be at index 2.
        int before = host.externalIntents.size();
        // performClick returns true only when the view has a click listener.
        assertTrue(shown(root, text).performClick());
        host.step();
        assertEquals(before + 1, host.externalIntents.size());
        return host.externalIntents.get(before);
    }

    @Test
    public void infoPanelOpensPagesMailAndRatingAndCloseOrBackHideIt() throws Exception {
        AppHost host = startedToMain();
        MainActivity main = (MainActivity) host.front();
        View ui = main.findViewById(R.id.uiLayout);
        // The panel stays hidden until Info is tapped.
        assertEquals(View.GONE, panel(main).getVisibility());

        shown(ui, "Info").performClick();
        host.step();
        assertEquals(View.VISIBLE, panel(main).getVisibility());
        // The panel and the main UI swap visibility.
        assertEquals(View.GONE, ui.getVisibility());

        String[][] links = {
                {"Mojo Masks", "http://bit.ly/example"},
                {"Made by us", "http://vendor.example"},
                {"Facebook", "https://facebook.com/exampleapp"},
                {"Twitter", "https://twitter.com/exampleapp"},
                {"YouTube", "http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"}};
        for (String[] link : links) {
            // The panel is looked up again for each link, and each click must add exactly one
            // intent.
            Intent page = click(host, panel(main), link[0]);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(link[1], page.getDataString());
        }

        Intent chooser = click(host, panel(main), "Support");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Mojo Masks support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body gives app and device details one per line, with the device values taken from
        // Build.
        assertTrue(body, body.contains("App Name: Mojo Masks\nApp Version: 2.0.28\nManufacturer: "
                + Build.MANUFACTURER + "\nModel: " + Build.MODEL + "\nAndroid OS: " + Build.VERSION.RELEASE));

        shown(panel(main), "Rate").performClick();
        host.step();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate Mojo Masks", shadowOf(rate).getTitle().toString());

        shown(panel(main), "Close").performClick();
        host.step();
        assertEquals(View.GONE, panel(main).getVisibility());
        assertEquals(View.VISIBLE, ui.getVisibility());

        // Opens the panel again directly so that Back can be tested.
        main.onInfoClick(null);
        // The first Back only hides the panel; the second, with the panel gone, finishes the
        // activity.
        main.onBackPressed();
        assertEquals(View.GONE, panel(main).getVisibility());
        assertEquals(View.VISIBLE, ui.getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

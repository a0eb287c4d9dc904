/*
 * Checks two small manifest entries under Robolectric. Exactly one receiver, a
 * LocaleChangeBroadcastReceiver, must be registered for locale changes. DummyActivity must stay
 * open through create and start but be finishing once it is resumed.
 */
package com.ellerix.mojomasksandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.ellerix.mojomasksandroid.activities.DummyActivity;
import com.ellerix.mojomasksandroid.broadcastreceivers.LocaleChangeBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The manifest's small parts. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void localeReceiverIsRegisteredAndDummyActivityFinishesOnResume() throws Exception {
        AppHost host = new AppHost();
        // The shadow application lists the receivers registered for an intent; the app must have
        // set them up by the time the AppHost is built.
        List<BroadcastReceiver> receivers = shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof LocaleChangeBroadcastReceiver);

        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class).create().start();
        // Checked before resume, so the finish is tied to onResume and not to onCreate or onStart.
        assertFalse(dummy.get().isFinishing());
        dummy.resume();
        assertTrue(dummy.get().isFinishing());
    }
}

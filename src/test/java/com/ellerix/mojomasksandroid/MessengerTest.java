/*
 * Tests MainActivity opened with Messenger extras, where a JSON metadata string can name a mask by
 * product id. On a cold start the named mask is worn, and the send button finishes the activity
 * with RESULT_OK and a result built from the cached image.jpg instead of an external share. On a
 * running screen, each new intent whose metadata is unusable leaves the bear mask current. After a
 * plain launcher intent, send starts a Messenger share and the activity stays open.
 */
package com.ellerix.mojomasksandroid;

import static com.ellerix.mojomasksandroid.CaptureTest.capture;
import static com.ellerix.mojomasksandroid.CaptureTest.mainWithMask;
import static com.ellerix.mojomasksandroid.ShareTest.assertMessengerShare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** MainActivity opened from a Messenger thread. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private static final String CAT = "com.ellerix.mojomasks.mask.cat";
    private static final String SKULL = "com.ellerix.mojomasks.mask.skull";

    @Test
    public void openedColdFromMessengerWearsTheNamedMaskAndHandsTheCaptureBack() throws Exception {
        AppHost host = new AppHost();
        host.launch(MainActivity.class, fromMessenger(host, naming(CAT)));
        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
        MainActivity main = mainWithMask(host);
        // The mask named in the launch metadata is worn once calibration is done.
        assertEquals(CAT, currentProductId());

        capture(host, main).findViewById(R.id.messenger_send_button).performClick();
        host.waitFor("the pick to finish", 10, main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The JPEG written to the cache directory is read so the result intent can be compared
        // against its bytes.
        byte[] jpg = Files.readAllBytes(new File(host.app.getCacheDir(), "image.jpg").toPath());
        assertMessengerShare(host, shadowOf(main).getResultIntent(), jpg, CAT);
        // When the capture is handed back as a result, no external intent is started.
        assertTrue(host.externalIntents.isEmpty());
    }

    @Test
    public void onlyMetadataNamingAMaskSetsItAndOnlyAMessengerLaunchPicks() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        assertEquals("com.ellerix.mojomasks.mask.bear", currentProductId());
        // The four cases are unparsable text, an unknown product id, a Version 2 object and no
        // metadata at all.
        String[] notNaming = {"not json", naming("com.ellerix.mojomasks.mask.none"),
                "{\"Version\":2,\"ProductId\":\"" + SKULL + "\"}", null};
        for (String metadata : notNaming) {
            // Each round first switches to skull, so a return to bear shows that the following
            // intent had an effect.
            newIntent(host, main, fromMessenger(host, naming(SKULL)));
            assertEquals(SKULL, currentProductId());
            newIntent(host, main, fromMessenger(host, metadata));
            // String.valueOf labels a failure with the case, and the null case prints as "null".
            assertEquals(String.valueOf(metadata), "com.ellerix.mojomasks.mask.bear", currentProductId());
        }

        // Given a launcher intent after a Messenger one, a capture starts a new share instead.
        newIntent(host, main, new Intent(host.app, MainActivity.class));
        capture(host, main).findViewById(R.id.messenger_send_button).performClick();
        host.waitFor("the share to Messenger", 10, () -> host.externalIntents.size() == 1);
        assertFalse(main.isFinishing());
        assertEquals("com.facebook.orca", host.externalIntents.get(0).getPackage());
    }

    /**
     * The metadata extra is set even when null.
     */
    private static Intent fromMessenger(AppHost host, String metadata) {
        return new Intent(host.app, MainActivity.class).putExtra("messenger_thread_token", "thread-1")
                .putExtra("messenger_origin", "reply").putExtra("messenger_participants", "100,200")
                .putExtra("messenger_metadata", metadata);
    }

    private static String naming(String productId) {
        // Only this Version 1 form names a mask in these tests.
        return "{\"Version\":1,\"ProductId\":\"" + productId + "\"}";
    }

    private static void newIntent(AppHost host, MainActivity main, Intent intent) throws Exception {
        // Delivers the intent to the running activity's onNewIntent, and stepping the host lets
        // the resulting mask change happen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        host.step();
    }

    private static String currentProductId() {
        return MojoMasksApplication.getInstance().getMaskManager().getCurrentMask().productId;
    }
}

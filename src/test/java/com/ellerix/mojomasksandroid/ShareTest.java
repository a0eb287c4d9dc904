/*
 * Drives the share screen that follows a capture, using CaptureTest's helpers to reach a
 * MainActivity wearing a mask and then a ShareActivity over it. One test saves the cached
 * image.jpg to the public Pictures/MojoMasks folder, shares it through a chooser and sends it to
 * Messenger. The other test checks two things: a tap outside the buttons closes the screen without
 * sharing, and saving or sharing with storage removed fails visibly. Results are read from the
 * files written, the broadcasts sent and the intents that AppHost records for other apps.
 */
package com.ellerix.mojomasksandroid;

import static com.ellerix.mojomasksandroid.CaptureTest.capture;
import static com.ellerix.mojomasksandroid.CaptureTest.lastBroadcast;
import static com.ellerix.mojomasksandroid.CaptureTest.mainWithMask;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import com.ellerix.mojomasksandroid.activities.MainActivity;
import com.ellerix.mojomasksandroid.activities.ShareActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The share screen's Save, Share and Messenger buttons, a background tap, and a failed save. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Each test starts with mounted external storage, which saving needs; the second test removes
     * it partway through.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void savesSharesAndSendsTheSnapshotToMessenger() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        ShareActivity share = capture(host, main);
        // The capture's bytes in the app cache; every saved, shared or Messenger copy is compared
        // against them byte for byte.
        byte[] jpg = Files.readAllBytes(new File(host.app.getCacheDir(), "image.jpg").toPath());
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MojoMasks");

        share.onSaveClick(null);
        // The test does not take the save as done when onSaveClick returns; it waits for the
        // scan-file broadcast before it looks in the folder.
        host.waitFor("the media scanner told", 10, () -> lastBroadcast(host, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) != null);
        assertEquals(1, pictures.list().length);
        File saved = pictures.listFiles()[0];
        // The name must be IMG_ followed by an 8-digit group, an underscore and a 9-digit group,
        // then .jpg.
        assertTrue(saved.getName(), saved.getName().matches("IMG_\\d{8}_\\d{9}\\.jpg"));
        assertArrayEquals(jpg, Files.readAllBytes(saved.toPath()));
        assertEquals(Uri.fromFile(saved), lastBroadcast(host, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData());

        share.onShareClick(null);
        host.step();
        // The chooser is the first intent recorded for another app, because saving started none.
        Intent chooser = host.externalIntents.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(host.app.getString(R.string.share_popup_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(host.app.getString(R.string.share_image_title), send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // share_text is a format string; the expected text fills its placeholder with the share
        // link.
        assertEquals(String.format(host.app.getString(R.string.share_text), "http://link.example/share"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream points into the same Pictures folder as the saved file and has the capture's
        // bytes.
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(pictures, shared.getParentFile());
        assertArrayEquals(jpg, Files.readAllBytes(shared.toPath()));

        // Messenger: the result goes back through CaptureActivity; MainActivity copies the capture to
        // the external cache and shares it with the current mask's metadata.
        share.findViewById(R.id.messenger_send_button).performClick();
        // The Messenger send is the second recorded intent, after the chooser.
        host.waitFor("the share to Messenger", 10, () -> host.externalIntents.size() == 2);
        // The share screen has closed back onto the same MainActivity, which must not be
        // finishing.
        assertSame(main, host.front());
        assertFalse(main.isFinishing());
        assertMessengerShare(host, host.externalIntents.get(1), jpg, "com.ellerix.mojomasks.mask.bear");
    }

    @Test
    public void backgroundTapSharesNothingAndAFailedSaveSaysSo() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        ShareActivity share = capture(host, main);
        ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click went to the first child of the content frame, the screen's background rather
        // than a button, and running the host lets the screen close.
        host.run(500);
        assertTrue(share.isDestroyed());
        assertSame(main, host.front());
        assertTrue(host.externalIntents.isEmpty());
        // An empty external cache shows that the Messenger path, which copies the capture there,
        // never ran.
        assertEquals(0, host.app.getExternalCacheDir().list().length);

        // No external storage: the save fails and the alert says so.
        share = capture(host, main);
        // Storage is removed only after the capture, so only the save and the later share run
        // without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        share.onSaveClick(null);
        // A ProgressDialog is also an AlertDialog, so the wait skips any progress dialog that is
        // the latest one and stops at the real alert.
        host.waitFor("the alert", 10, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(host.app.getString(R.string.share_save_to_gallery_failed), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertFalse(alert.isShowing());
        // Dismissing the alert leaves the share screen in front.
        assertSame(share, host.front());
        // Share without external storage shows no chooser and leaves the screen open.
        share.onShareClick(null);
        host.step();
        assertTrue(host.externalIntents.isEmpty());
        assertSame(share, host.front());
    }

    /** An ACTION_SEND to Messenger of a copy of the capture in the external cache, naming the mask. */
    static void assertMessengerShare(AppHost host, Intent intent, byte[] capture, String productId) throws Exception {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.facebook.orca", intent.getPackage());
        assertEquals("image/*", intent.getType());
        File copy = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(host.app.getExternalCacheDir(), copy.getParentFile());
        // Unlike the gallery file name, the time group in this name has six digits, not nine.
        assertTrue(copy.getName(), copy.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(capture, Files.readAllBytes(copy.toPath()));
        // The metadata travels as a JSON string extra holding Version 1 and the mask's ProductId.
        JSONObject metadata = new JSONObject(intent.getStringExtra("messenger_metadata"));
        assertEquals(1, metadata.getInt("Version"));
        assertEquals(productId, metadata.getString("ProductId"));
    }
}

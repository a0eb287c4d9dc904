/*
 * Follows start-up from an empty app through SplashActivity to CalibrationActivity, against the
 * server returned by AppHost.server(); paths on that server can be set to fail. The cases are: a
 * first run that downloads the free pack, followed by a second start that revalidates the cached
 * manifest; a failing server that brings back a no-internet alert until it recovers; a failing
 * pack zip that is fetched again after OK; and a background setup error that closes the splash
 * when its alert is dismissed. Request counts are read before each launch and checked as
 * differences.
 */
package com.ellerix.mojomasksandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;
import com.ellerix.mojomasksandroid.activities.SplashActivity;
import com.ellerix.webservicesstandin.WebServicesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/** Start-up from a fresh install through SplashActivity to CalibrationActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Pack archive paths whose request counts and failure switches the tests use.
     */
    private static final String FREE_ZIP = "v1/MOJO/packages/free.zip";
    private static final String MYSTERY_ZIP = "v1/MOJO/packages/mystery.zip";

    private AppHost host;
    private WebServicesStandIn server;

    @Before
    public void freshInstall() throws Exception {
        host = new AppHost();
        server = AppHost.server();
    }

    /**
     * Turns off the failure switches this class sets, so the next test starts against a working
     * server.
     */
    @After
    public void serverUp() {
        server.setFailing("v1/", false);
        server.setFailing(FREE_ZIP, false);
    }

    @Test
    public void freshInstallDownloadsFreePackThenCalibrates_andASecondStartRevalidatesTheCachedManifest() throws Exception {
        // Read before launching, so the later check counts only this test's two manifest requests,
        // one for each start.
        int manifestRequests = server.getRequestCount(WebServicesStandIn.MANIFEST_PATH);
        host.launch(MainActivity.class, null);
        // One step lets MainActivity hand over to the splash before the front activity is read.
        host.step();
        Activity splash = host.front();
        assertTrue(splash instanceof SplashActivity);

        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
        Activity calibration = host.front();
        assertTrue("splash closed", splash.isDestroyed());
        // A fresh install has no cached manifest, so the first request carries no If-None-Match
        // header.
        assertNull(server.getLastRequestHeaders(WebServicesStandIn.MANIFEST_PATH).getFirst("If-None-Match"));
        // The progress dialog is found among all dialogs ever shown because it is already closed;
        // its last message names the last pack downloaded.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The owned packs download in manifest order, Starter Masks then Mystery Masks.
        assertEquals(host.app.getString(R.string.mask_pack_download_start_message, "Mystery Masks"),
                shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        for (String mask : new String[] {"bear", "cat", "clown", "skull"}) {
            // Each unpacked model must match its source file under stubs/data byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/data/webservices/packages/free/" + mask + ".mask").toPath()),
                    Files.readAllBytes(modelFile("com.ellerix.mojomasks.pack.free", mask + ".mask").toPath()));
        }

        // A second start: a new process over the same data and cache folders.
        MojoMasksApplication second = new MojoMasksApplication();
        // Application.attach is hidden, so ReflectionHelpers calls it with the first application's
        // base context before onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, second, "attach",
                ClassParameter.from(Context.class, host.app.getBaseContext()));
        second.onCreate();
        // The new instance starts uninitialized, so the second launch has to run start-up again.
        assertFalse(MojoMasksApplication.getInstance().isInitialized());
        host.launch(MainActivity.class, null);
        // Calibration must be a new screen, not the one from the first run, and initialization
        // must be finished.
        host.waitFor("calibration on the second start", 60, () -> host.front() instanceof CalibrationActivity
                && host.front() != calibration && MojoMasksApplication.getInstance().isInitialized());
        assertEquals(manifestRequests + 2, server.getRequestCount(WebServicesStandIn.MANIFEST_PATH));
        assertNotNull("the cached manifest's ETag is sent",
                server.getLastRequestHeaders(WebServicesStandIn.MANIFEST_PATH).getFirst("If-None-Match"));
    }

    @Test
    public void serverDown_noInternetAlertRetriesUntilTheServerIsUp() throws Exception {
        // Failing the v1/ prefix makes the manifest request fail.
        server.setFailing("v1/", true);
        int manifestRequests = server.getRequestCount(WebServicesStandIn.MANIFEST_PATH);
        host.launch(MainActivity.class, null);
        AlertDialog first = waitForAlert(R.string.no_internet, null);

        clickOk(first);
        // OK retries: a new alert with the same message appears, and the manifest has been
        // requested once per attempt.
        AlertDialog second = waitForAlert(R.string.no_internet, first);
        assertEquals(manifestRequests + 2, server.getRequestCount(WebServicesStandIn.MANIFEST_PATH));
        assertTrue(host.front() instanceof SplashActivity);

        server.setFailing("v1/", false);
        // With the server back up, the next OK lets start-up reach calibration.
        clickOk(second);
        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
    }

    @Test
    public void packZipFails_alertAfterTheBulkRunAndOkDownloadsAgain() throws Exception {
        server.setFailing(FREE_ZIP, true);
        int freeRequests = server.getRequestCount(FREE_ZIP), mysteryRequests = server.getRequestCount(MYSTERY_ZIP);
        host.launch(MainActivity.class, null);
        AlertDialog alert = waitForAlert(R.string.no_internet, null);
        assertEquals(freeRequests + 1, server.getRequestCount(FREE_ZIP));
        // Mystery Masks is still fetched after the free pack fails, so the alert comes only once
        // the whole run is over.
        assertEquals("the bulk run went on past the failed pack", mysteryRequests + 1, server.getRequestCount(MYSTERY_ZIP));
        // No progress dialog may still be showing behind the alert.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertFalse(modelFile("com.ellerix.mojomasks.pack.free", "bear.mask").exists());

        server.setFailing(FREE_ZIP, false);
        clickOk(alert);
        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
        // OK fetched the free pack one more time, and its models are now unpacked.
        assertEquals(freeRequests + 2, server.getRequestCount(FREE_ZIP));
        assertTrue(modelFile("com.ellerix.mojomasks.pack.free", "bear.mask").isFile());
    }

    @Test
    public void backgroundInitFails_errorAlertAndSplashClosesWhenDismissed() throws Exception {
        // A plain file where the engine's asset folder must be created.
        Files.write(new File(host.app.getFilesDir(), "FacePaint").toPath(), new byte[] {1});
        host.launch(MainActivity.class, null);
        host.step();
        Activity splash = host.front();
        host.waitFor("the error alert", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message must mention TrackingModel.bin, and the title is the app name.
        assertTrue(shadowOf(alert).getMessage().toString().contains("TrackingModel.bin"));
        assertEquals(host.app.getString(R.string.app_name), shadowOf(alert).getTitle().toString());
        // After more running time the alert is still up and the splash is still in front, so
        // nothing closes them on its own.
        host.run(300);
        assertTrue(alert.isShowing());
        assertTrue(host.front() instanceof SplashActivity);

        // Dismissing the alert closes the splash and leaves MainActivity in front, still
        // uninitialized.
        alert.dismiss();
        host.step();
        assertTrue(splash.isDestroyed());
        assertTrue(host.front() instanceof MainActivity);
        assertFalse(MojoMasksApplication.getInstance().isInitialized());
    }

    /**
     * Where an unpacked pack file lives; for example, pack com.ellerix.mojomasks.pack.free and
     * bear.mask give files/Models/v1/com.ellerix.mojomasks.pack.free/bear.mask.
     */
    private File modelFile(String pack, String name) {
        return new File(host.app.getFilesDir(), "Models/v1/" + pack + "/" + name);
    }

    /** Steps until an alert other than the previous one shows the message. */
    private AlertDialog waitForAlert(int message, Dialog previous) throws Exception {
        String text = host.app.getString(message);
        host.waitFor("alert: " + text, 30, () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Excluding previous matters because a retry shows the same message, and the old alert
            // may still be the latest until the new one appears; String.valueOf also copes with a
            // null message.
            return alert != null && alert != previous && alert.isShowing()
                    && text.equals(String.valueOf(shadowOf(alert).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickOk(AlertDialog alert) throws Exception {
        // Checks that the positive button really reads OK before clicking it; the step then lets
        // the click take effect.
        assertEquals(host.app.getString(R.string.ok), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
    }
}

/*
 * Drives CalibrationActivity through an AppHost from a MainActivity launch. The success test feeds
 * a four-colour picture and checks that the live view shows it from both cameras, that Back is
 * ignored on the first showing but leaves a later one, and that calibrating closes the screen with
 * a progress dialog and a toast. The failure test puts a folder where the tracking model goes and
 * expects a toast while the screen stays.
 */
package com.ellerix.mojomasksandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** CalibrationActivity as start-up leaves the user in it. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @Before
    public void newProcess() {
        // Its first showing is counted per process; earlier tests ran in this JVM.
        ReflectionHelpers.setStaticField(CalibrationActivity.class, "firstShow", true);
    }

    @Test
    public void showsTheCameraTogglesCamerasAndCloses_onSuccessfulCalibration() throws Exception {
        // The camera frames come from the picture FourColourPicture writes, which shownBy then
        // looks for on the screen.
        AppHost host = new AppHost(FourColourPicture.write());
        host.launch(MainActivity.class, null);
        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
        CalibrationActivity calibration = (CalibrationActivity) host.front();
        host.waitFor("the camera picture", 10, () -> FourColourPicture.shownBy(calibration));
        // The frame-rate readout stays hidden on this screen.
        assertEquals(View.GONE, calibration.findViewById(R.id.LiveViewFpsLayout).getVisibility());

        // Production: Back does nothing on the first showing.
        calibration.onBackPressed();
        host.step();
        assertSame(calibration, host.front());
        assertFalse(calibration.isFinishing());

        // Each camera's frames reach the view upright; the old picture is cleared to see new ones come.
        ImageView live = calibration.findViewById(R.id.liveImageView);
        live.setImageDrawable(null);
        calibration.findViewById(R.id.calToggleCameraButton).performClick();
        // The toggle takes effect at once: the current camera is the front one before any step.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraFacing());
        host.waitFor("the front camera's picture", 10, () -> FourColourPicture.shownBy(calibration));
        live.setImageDrawable(null);
        calibration.findViewById(R.id.calToggleCameraButton).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, cameraFacing());
        host.waitFor("the back camera's picture again", 10, () -> FourColourPicture.shownBy(calibration));

        click(calibration, "Calibrate");
        // isDestroyed turns true once a step removes the finished activity.
        host.waitFor("calibration to close", 10, calibration::isDestroyed);
        String calibrating = host.app.getString(R.string.cal_progress_message);
        // The progress dialog must have been shown with the calibrating message and be closed
        // again.
        assertTrue("the progress dialog showed and closed", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && !d.isShowing() && calibrating.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
        assertEquals(host.app.getString(R.string.cal_calibration_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() instanceof MainActivity);

        // A later showing, from the main screen's calibrate button: Back leaves it.
        click(host.front(), "Calibrate");
        host.step();
        Activity again = host.front();
        assertTrue(again instanceof CalibrationActivity);
        again.onBackPressed();
        // The step tears the finishing activity down and brings MainActivity back in front.
        host.step();
        assertTrue(again.isDestroyed());
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void failedCalibrationShowsToastAndStays() throws Exception {
        AppHost host = new AppHost();
        // A folder where the tracking model file goes: the engine has no model to calibrate with.
        new File(host.app.getFilesDir(), "FacePaint/TrackingModel.bin").mkdirs();
        host.launch(MainActivity.class, null);
        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
        Activity calibration = host.front();

        click(calibration, "Calibrate");
        // 300 ms of wall-clock stepping gives the failure time to be reported.
        host.run(300);
        assertEquals(host.app.getString(R.string.cal_calibration_failed), ShadowToast.getTextOfLatestToast());
        assertSame(calibration, host.front());
        assertFalse(calibration.isFinishing());
    }

    private static int cameraFacing() {
        return MojoMasksApplication.getInstance().getCameraManager().getCurrentCameraInfo().facing;
    }

    /** Clicks the activity's view that shows the text, as the user taps it. */
    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the text, so a missing or ambiguous label fails with the
        // text as message; performClick returns true only when a click listener ran.
        assertEquals(text, 1, views.size());
        assertTrue(views.get(0).performClick());
    }
}

/*
 * Runs the main screen under Robolectric with a host that feeds the four-colour PNG as the camera
 * picture. It then checks that the live view shows the engine's frames, that swipes pick masks,
 * and that toggling the camera leads to calibration. Every test starts from the same setup: it
 * clears the static pack selection, collects the engine's log strings, launches MainActivity and
 * calibrates. A mask is checked by waiting for the engine's last "Mask added" entry and then
 * reading the mask manager's current mask.
 */
package com.ellerix.mojomasksandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;
import com.ellerix.mojomasksandroid.activities.MasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The main screen's live view of the engine's frames and the current mask. */
@RunWith(RobolectricTestRunner.class)
public class LiveMaskTest {
    private static final String FREE = "com.ellerix.mojomasks.pack.free", MYSTERY = "com.ellerix.mojomasks.pack.mystery";

    private AppHost host;
    /** What the engine reported through FacePaintManager's logging handlers. */
    private final List<String> engineLog = new ArrayList<>();

    @Before
    public void startedAndCalibrated() throws Exception {
        // The selection is static and outlives a test, and the swipe test sets it, so it is
        // cleared before each launch.
        MasksActivity.selectedPackageOnLastShow = null;
        host = new AppHost(FourColourPicture.write());
        // The handler is bound to the main looper, so engineLog is only written on the main
        // thread.
        MojoMasksApplication.getInstance().getFacePaintManager().addLoggingHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                engineLog.add((String) msg.obj);
            }
        });
        host.launch(MainActivity.class, null);
        // Calibration has to be completed before the main screen is shown, so every test passes
        // through it here.
        host.waitFor("calibration", 60, () -> host.front() instanceof CalibrationActivity);
        CalibrationTest.click(host.front(), "Calibrate");
        host.waitFor("the main screen", 10, () -> host.front() instanceof MainActivity);
    }

    @Test
    public void mainScreenShowsEngineFramesAndWearsMyMasksFirstOnTheFirstStart() throws Exception {
        MainActivity main = (MainActivity) host.front();
        // On the first start the free pack's bear is the first mask worn.
        expectMask(FREE, "bear");
        host.waitFor("the engine's frames", 10, () -> FourColourPicture.shownBy(main));
        // The frame-rate overlay stays hidden on the main screen.
        assertEquals(View.GONE, main.findViewById(R.id.LiveViewFpsLayout).getVisibility());
    }

    @Test
    public void swipesStepThroughTheSelectedPackOrMyMasks_wrapping() throws Exception {
        MainActivity main = (MainActivity) host.front();
        expectMask(FREE, "bear");

        // No pack selected: My Masks, the free pack's masks then the owned mystery mask.
        swipe(main, -1);
        // Stepping back from the first of My Masks wraps round to its last one, the owned mystery
        // ghost.
        expectMask(MYSTERY, "ghost");
        swipe(main, +1);
        expectMask(FREE, "bear");
        swipe(main, +1);
        expectMask(FREE, "cat");

        // With the free pack selected, only its masks are stepped through: back from cat gives
        // bear, and back again wraps to skull, the pack's last.
        MasksActivity.selectedPackageOnLastShow = "pack-free";
        swipe(main, -1);
        expectMask(FREE, "bear");
        swipe(main, -1);
        expectMask(FREE, "skull");
        swipe(main, +1);
        expectMask(FREE, "bear");

        // A pack not owned: My Masks again.
        MasksActivity.selectedPackageOnLastShow = "pack-animals";
        swipe(main, -1);
        expectMask(MYSTERY, "ghost");
    }

    @Test
    public void toggleCameraOffersToRefitAndCalibrateOpensCalibration() throws Exception {
        MainActivity main = (MainActivity) host.front();
        ((ImageView) main.findViewById(R.id.liveImageView)).setImageDrawable(null);
        main.findViewById(R.id.mainToggleCameraButton).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT,
                MojoMasksApplication.getInstance().getCameraManager().getCurrentCameraInfo().facing);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(host.app.getString(R.string.main_camera_toggle_message), shadowOf(ask).getMessage().toString());
        host.waitFor("the front camera's picture", 10, () -> FourColourPicture.shownBy(main));

        // The dialog's positive button opens calibration, and Back returns to the same
        // MainActivity.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(host.front() instanceof CalibrationActivity);
        host.front().onBackPressed();
        host.step();

        assertEquals(main, host.front());
        // The main screen's own Calibrate control also opens calibration.
        CalibrationTest.click(main, "Calibrate");
        host.step();
        assertTrue(host.front() instanceof CalibrationActivity);
    }

    /** Waits for the engine to be given the mask's model file, and checks it is the current mask. */
    private void expectMask(String pack, String name) throws Exception {
        // The expected entry uses the absolute path of the mask's model file under the app's files
        // directory.
        String added = "Mask added: " + new File(host.app.getFilesDir(), "Models/v1/" + pack + "/" + name + ".mask").getAbsolutePath();
        // Only the newest entry counts, so an older add of the same mask cannot satisfy the wait.
        host.waitFor(added, 5, () -> !engineLog.isEmpty() && engineLog.get(engineLog.size() - 1).equals(added));
        assertEquals(name + ".mask", MojoMasksApplication.getInstance().getMaskManager().getCurrentMask().model);
    }

    /** A horizontal fling over the live view: +1 leftwards (the next mask), -1 rightwards (the previous one). */
    private void swipe(MainActivity main, int direction) throws Exception {
        View view = main.findViewById(R.id.liveImageView);
        long t = SystemClock.uptimeMillis();
        // For direction +1 the touch starts 150 px right of centre and moves by -60 px per event,
        // ending 150 px left of centre after 5 moves; direction -1 mirrors this.
        float y = view.getHeight() / 2f, from = view.getWidth() / 2f + direction * 150, step = -direction * 60;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Events are 10 ms apart and the fifth one is ACTION_UP, giving a 300 px fling over 50
            // ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    from + i * step, y, 0));
        }
        // The host is stepped once so the gesture's mask change can take effect before the caller
        // checks it.
        host.step();
    }
}

/*
 * Runs the face calibration screen over the live camera view and reports its outcome. A tap on
 * calibrate asks the face paint manager to calibrate and starts a timed analytics event. The
 * manager's started, succeeded and failed messages reach CalibrationHandler, which shows a spinner
 * and ends the timed event with the result. On success it also closes the screen. The static
 * firstShow flag is cleared when an initialized instance is destroyed, and until then production
 * builds ignore Back.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class CalibrationActivity extends LiveActivity {
    private static final String TAG = CalibrationActivity.class.getName();

    /**
     * Static, so it lasts for the whole process across instances; it becomes false once the first
     * initialized instance is destroyed.
     */
    private static boolean firstShow = true;

    private Handler calibrationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized application the screen closes at once and calibrationHandler
        // stays null; onDestroy repeats the same check before removing it.
        if (!MojoMasksApplication.getInstance().isInitialized()) {
            finishInternalActivity();
        }
        else {
            setContentView(R.layout.activity_calibration);

            setDisplayImage(DisplayImage.SourceImage);

            // With a single camera there is nothing to switch to, so the toggle button is hidden.
            if (getCameraManager().getNumberOfCameras() == 1) {
                findViewById(R.id.calToggleCameraButton).setVisibility(View.GONE);
            }

            // The handler holds the activity weakly, so messages still queued after the activity
            // is gone neither keep it in memory nor touch it.
            calibrationHandler = new CalibrationHandler(new WeakReference<CalibrationActivity>(this));
            // Paired with removeCalibrationHandler in onDestroy, so the manager stops posting to
            // this handler once the screen is gone.
            getFacePaintManager().addCalibrationHandler(calibrationHandler);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "CalibrationActivity onDestroy");

        if (MojoMasksApplication.getInstance().isInitialized()){
            firstShow = false;
            getFacePaintManager().removeCalibrationHandler(calibrationHandler);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "CalibrationActivity onBackPressed");

        // In production the user cannot leave this activity the first time it is shown
        if (MojoMasksConstants.RUNTIME_ENVIRONMENT != MojoMasksConstants.RuntimeEnvironment.Production || !firstShow) {
            FlurryAgent.logEvent("Calibration Back Clicked");
            super.onBackPressed();
        }
    }

    /** Called when the user clicks calibrate */
    public void onCalibrateClick(View v) {
        // The third argument starts a timed event, which logCalibrationResult ends with a Success
        // parameter when the outcome arrives.
        FlurryAgent.logEvent("Calibration Calibrate", null, true);

        getFacePaintManager().calibrate();
    }

    @Override
    public void onToggleCameraClick(View v) {
        super.onToggleCameraClick(v);

        getCameraManager().toggleCamera();

        // Read after the toggle, so the event records the newly selected camera; any facing other
        // than front is logged as the back camera.
        String camera = "Back camera";
        if (getCameraManager().getCurrentCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camera = "Front camera";
        }
        Map<String, String> params = new HashMap<>();
        params.put("Camera", camera);
        FlurryAgent.logEvent("Calibration Toggle Camera Clicked", params);
    }

    private void logCalibrationResult(Boolean success) {
        Map<String, String> params = new HashMap<>();
        // A successful result, for example, ends the event with Success set to true.
        params.put("Success", success.toString());
        FlurryAgent.endTimedEvent("Calibration Calibrate", params);
    }

    static class CalibrationHandler extends Handler {
        WeakReference<CalibrationActivity> weakRef;
        private ProgressDialog progressDialog;

        public CalibrationHandler(WeakReference<CalibrationActivity> weakRef) {
            this.weakRef = weakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            CalibrationActivity ref = weakRef.get();
            // The activity is gone, so there is nothing left to show the message on.
            if (ref == null) {
                return;
            }
            switch (msg.what) {
                case FacePaintManager.MESSAGE_CALIBRATION_STARTED:
                    // Kept in the handler so the later success or failure message can dismiss it;
                    // it can't be cancelled, so the user waits for the outcome.
                    progressDialog = new ProgressDialog(ref);
                    progressDialog.setMessage(ref.getResources().getString(R.string.cal_progress_message));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;
                case FacePaintManager.MESSAGE_CALIBRATION_SUCCEEDED:
                    ref.logCalibrationResult(true);
                    // Guarded because a result may arrive without an earlier started message
                    // having created the dialog.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ref, R.string.cal_calibration_succeeded, Toast.LENGTH_LONG).show();
                    // An internal finish keeps the camera running for the camera screen
                    // underneath.
                    ref.finishInternalActivity();
                    break;
                case FacePaintManager.MESSAGE_CALIBRATION_FAILED:
                    ref.logCalibrationResult(false);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ref, R.string.cal_calibration_failed, Toast.LENGTH_LONG).show();
                    // On failure the screen stays open, so the user can try again.
                    break;
                default:
                    // No other messages for the calibration activity
                    break;
            }
        }
    }
}

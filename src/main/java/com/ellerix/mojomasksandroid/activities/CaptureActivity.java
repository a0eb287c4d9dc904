/*
 * Counts down from three, then records a video or takes a snapshot depending on the recording
 * manager's mode, and hands off to ShareActivity. One main-thread Handler drives both the
 * countdown, one tick per second, and the video timer, which shows the remaining time and stops
 * recording at the limit. The share screen's result code is passed back as this activity's result
 * before it finishes through the internal path, so the camera keeps running.
 */
package com.ellerix.mojomasksandroid.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.RecordingManager;

import java.util.Locale;

public class CaptureActivity extends LiveActivity {
    /**
     * The video length limit; the on-screen timer counts down from it, so 45 first shows as 0:45.
     */
    private static long MAX_RECORD_TIME_IN_SECONDS = 45;

    private static final String TAG = CaptureActivity.class.getName();

    private ImageView countDownImage;
    private Handler handler;
    private RelativeLayout captureLayout;
    private Runnable countDownCallback;

    private TextView captureDurationTextView;
    private long captureStartTime;
    private Runnable captureDurationCallback;

    private int countDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!MojoMasksApplication.getInstance().isInitialized()) {
            // The caller gets a cancel when the app isn't initialized yet. handler and both
            // callbacks stay null on this path, and the null checks in removeCallbacks then skip
            // the handler.
            setResult(RESULT_CANCELED);
            finishInternalActivity();
        }
        else {
            setContentView(R.layout.activity_capture);
            // Keeps the screen on through the countdown and the recording.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setDisplayImage(DisplayImage.FacePaintImage);

            countDownImage = (ImageView)findViewById(R.id.captureCountDownImage);
            captureLayout = (RelativeLayout)findViewById(R.id.captureLayout);
            captureDurationTextView = (TextView)findViewById(R.id.captureDurationTextView);

            // Ticks left before capture; onPause treats a value above zero as meaning capture
            // hasn't started.
            countDown = 3;
            handler = new Handler();
            countDownCallback = new Runnable() {
                @Override
                public void run() {
                    countDown--;
                    countDownCallback();
                }
            };

            // The same runnable is posted at 1, 2 and 3 seconds; each run decrements countDown
            // first, so the ticks see 2, 1 and 0.
            for (int i = 1; i <= countDown; i++) {
                handler.postDelayed(countDownCallback, i*1000);
            }
        }
    }

    /**
     * Drops every pending post of each runnable, stopping both the countdown and the video timer.
     */
    private void removeCallbacks() {
        if (countDownCallback != null) {
            handler.removeCallbacks(countDownCallback);
        }

        if (captureDurationCallback != null) {
            handler.removeCallbacks(captureDurationCallback);
        }
    }

    @Override
    protected void onPause() {
        // Stops pending ticks first, so none fires on a screen that is finishing or in the
        // background.
        removeCallbacks();
        // Pausing mid-recording stops the recording and closes the screen. Pausing mid-countdown
        // also closes it. A pause after capture, such as opening the share screen, leaves it open.
        // Closing here is not an internal transition, so the camera pauses too.
        if (getRecordingManager().isRecording()) {
            getRecordingManager().stopRecording();
            finish();
        }
        else if (countDown > 0) {
            finish();
        }

        super.onPause();
    }

    /**
     * Handles one tick: 2 and 1 swap the countdown image, and 0 hides it and starts the capture.
     */
    private void countDownCallback() {
        switch (countDown) {
            case 0:
                countDownImage.setVisibility(View.INVISIBLE);

                if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
                    // Start time of the elapsed seconds that the timer subtracts from the limit.
                    captureStartTime = System.currentTimeMillis();
                    captureLayout.setVisibility(View.VISIBLE);
                    captureDurationCallback = new Runnable() {
                        @Override
                        public void run() {
                            // Integer division rounds down to whole seconds, e.g. 12,800 ms
                            // elapsed gives 12.
                            long captureDurationInSeconds = (System.currentTimeMillis() - captureStartTime) / 1000;
                            if (captureDurationInSeconds < MAX_RECORD_TIME_IN_SECONDS) {
                                // Reposted before the text update, so it repeats about once a
                                // second until the limit is reached.
                                handler.postDelayed(captureDurationCallback, 1000);
                                // Twelve seconds elapsed leaves 33 and shows 0:33; 100 seconds
                                // remaining would show 1:40.
                                String  captureDuration = String.format(
                                        Locale.US,
                                        "%01d:%02d",
                                        (MAX_RECORD_TIME_IN_SECONDS - captureDurationInSeconds) / 60,
                                        (MAX_RECORD_TIME_IN_SECONDS - captureDurationInSeconds) % 60);

                                captureDurationTextView.setText(captureDuration);
                            }
                            else {
                                Log.d(TAG, "CaptureActivity record timeup");
                                captureLayout.setVisibility(View.INVISIBLE);
                                getRecordingManager().stopRecording();
                                startShareActivity();
                            }
                        }
                    };
                    // Posted at once, so the full limit shows as recording starts.
                    handler.post(captureDurationCallback);
                    getRecordingManager().startRecording();
                }
                else {
                    (new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs on a background thread; onPostExecute opens the share screen on
                            // the main thread only after the snapshot call returns.
                            getRecordingManager().takeSnapshot();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            startShareActivity();
                        }
                    }).execute( (Void) null );
                }
                break;
            case 1:
                countDownImage.setImageResource(R.drawable.countdown1);
                break;
            case 2:
                countDownImage.setImageResource(R.drawable.countdown2);
                break;
            default:
                break;
        }
    }

    /**
     * Manual stop for a video, taking the same path as reaching the time limit.
     */
    public void onStopClick(View v) {
        Log.d(TAG, "CaptureActivity onStopClick");
        captureLayout.setVisibility(View.INVISIBLE);
        getRecordingManager().stopRecording();
        startShareActivity();
    }

    private void startShareActivity() {
        Intent intent = new Intent(this, ShareActivity.class);
        // Started internally, so the camera keeps running under the share screen; its result comes
        // back through onActivityResult.
        startInternalActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on whatever result the share screen returned to this activity's caller, whatever
        // the request code.
        setResult(resultCode);

        finishInternalActivity();
    }

}

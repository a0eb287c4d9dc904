/*
 * Runs the app's main screen, which shows the live camera view with the current mask and moves to
 * the splash, calibration, masks, capture and app-info activities. A MesShareContext is built from
 * the launching intent and decides which mask comes up first and how media is returned to
 * Messenger. Swiping the live view steps through the masks of a package. The slider sets Snapshot
 * or Video mode on the recording manager, and that mode chooses the capture button image, the
 * cache file name and the share MIME type. A capture that returns RESULT_OK is copied to the
 * external cache and passed to the Messenger share API.
 */
package com.ellerix.mojomasksandroid.activities;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.facebook.FacebookSdk;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.flurry.android.FlurryAgent;
import com.google.common.io.Files;
import com.ellerix.miscutilsandroid.OnSwipeTouchListener;
import com.ellerix.mojomasksandroid.MesShareContext;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.RecordingManager.RecordingMode;
import com.ellerix.mojomasksandroid.broadcastreceivers.GcmIntentService;
import com.ellerix.mojomasksandroid.build.MojoMasksAndroidVersion;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.MesContextMetadata;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;

import im.delight.apprater.AppRater;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The main activity of the {@link MojoMasksApplication} app
 */
public class MainActivity extends LiveActivity {
    private static final String TAG = "MesMainActivity";
    /**
     * Request code handed to MessengerUtils.shareToMessenger when the app was not opened to pick
     * content.
     */
    private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;
    private static final String SHARE_INTENT_TYPE_IMAGE = "image/*";
    private static final String SHARE_INTENT_TYPE_VIDEO = "video/*";

    /**
     * Shown and hidden by toggling its root view's visibility, never by fragment transactions, so
     * getView() must be non-null wherever it is read.
     */
    private InfoFragment infoFragment;

    /**
     * Holds the main controls; it is hidden while the info fragment is visible and shown again
     * when the fragment is hidden.
     */
    private View uiLayout;

    private View liveImageView;
    private ImageButton captureButton;
    private SeekBar captureSwitchSlider;

    /**
     * Rebuilt from every incoming intent; setInitialMask and shareToMessenger read its thread
     * params and picking flag.
     */
    private MesShareContext shareContext;

    /**
     * Back closes the info panel first, so leaving the activity takes a second press while the
     * panel is open.
     */
    @Override
    public void onBackPressed() {
        if (infoFragment.getView().getVisibility() == View.VISIBLE) {
            hideInfoFragment(null);
        } else {
            super.onBackPressed();
            transitioningActivity = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the intent that getIntent returns, so the share context below is
        // built from the new launch and not the first one.
        setIntent(intent);
        shareContext= MesShareContext.fromIntent(getIntent());
        // A new Messenger thread can carry a different product id, so the initial mask is chosen
        // again.
        setInitialMask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme before super.onCreate
        super.setTheme(R.style.AppTheme_NoTitleBar);
        super.onCreate(savedInstanceState);
        shareContext= MesShareContext.fromIntent(getIntent());
        setContentView(R.layout.activity_main);
        setDisplayImage(DisplayImage.FacePaintImage);
        ImageButton toggleCameraButton = (ImageButton) findViewById(R.id.mainToggleCameraButton);
        captureButton = (ImageButton) findViewById(R.id.mainCaptureButton);
        captureSwitchSlider = (SeekBar) findViewById(R.id.mainCaptureSwitchSlider);
        uiLayout = findViewById(R.id.uiLayout);
        liveImageView = findViewById(R.id.liveImageView);
        infoFragment = (InfoFragment)getFragmentManager().findFragmentById(R.id.infoFragment);

        // With a single camera there is nothing to switch to, so the toggle stays in the layout
        // but is hidden.
        if (getCameraManager().getNumberOfCameras() == 1) {
            toggleCameraButton.setVisibility(View.INVISIBLE);
        }

        setupListeners();
        initEasterEggListener();

        // The splash screen is started when the app is not yet initialized, but the mask setup and
        // rater below still run in this pass; until start-up is done there is no mask to set, so
        // onResume sets it then.
        if (!MojoMasksApplication.getInstance().isInitialized()) {
            startSplashActivity();
        }

        setInitialMask();
        showAppRater();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recording mode lives in the recording manager and may have changed in another activity,
        // so the button image and slider are synced on every resume.
        updateViewsForRecordingMode();
        // After start-up the initial mask is applied, unless a mask is already current.
        if (getMaskManager().getCurrentMask() == null) {
            setInitialMask();
        }
        // Clears any pending push notification once the main screen is in front.
        GcmIntentService.removeNotification();

        // Initialize Facebook SDK
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(this);
        }
    }

    // On button/fragment handlers

    public void onCalibrateClick(View v) {
        FlurryAgent.logEvent("Main Calibrate Clicked");
        startCalibrationActivity();
    }

    public void onInfoClick(View v) {
        FlurryAgent.logEvent("Main Info Clicked");
        showInfoFragment();
    }

    @Override
    public void onToggleCameraClick(View v) {
        super.onToggleCameraClick(v);

        // toggleCamera returning true is treated as a camera change, so the user is offered
        // calibration, since the mask fit was set for the other camera.
        if (getCameraManager().toggleCamera()) {
            // Camera change event
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.main_toggle_camera_fit_mask_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startCalibrationActivity();
                        }
                    });
            builder.setNegativeButton(R.string.no, null);
            builder.setTitle(R.string.app_name).setMessage(R.string.main_camera_toggle_message)
                    .setIcon(R.drawable.ic_launcher);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Read after the toggle, so the logged value is the camera now in use.
        String camera = "Back camera";
        if (getCameraManager().getCurrentCameraInfo().facing == CameraInfo.CAMERA_FACING_FRONT) {
            camera = "Front camera";
        }
        Map<String, String> params = new HashMap<>();
        params.put("Camera", camera);
        FlurryAgent.logEvent("Main Toggle Camera Clicked", params);
    }

    public void onMasksClick(View v) {
        FlurryAgent.logEvent("Main Masks Clicked");
        startMasksActivity();
    }

    public void onCaptureClick(View v) {
        Map<String, String> params = new HashMap<>();
        String mode = "Snapshot";
        // Set the add watermark flag in the Recording Manager based on the current mask
        MaskModel currentMask = getMaskManager().getCurrentMask();
        // The watermark is added only for a non-premium mask; with no current mask, addWatermark
        // is false and no watermark is added.
        boolean addWatermark = (currentMask != null && !currentMask.isPremium());
        getRecordingManager().setAddWatermark(addWatermark);
        if (getRecordingManager().getRecordingMode() == RecordingMode.Video) {
            mode = "Video";
        }
        params.put("Mode", mode);
        FlurryAgent.logEvent("Main Capture Clicked", params);
        // Started with request code 3, which onActivityResult matches to start the Messenger
        // share.
        startCaptureActivity();
    }

    public void onSnapshotIconClick(View v) {
        FlurryAgent.logEvent("Main SwitchToSnapshot Clicked");
        getRecordingManager().setRecordingMode(RecordingMode.Snapshot);
        updateViewsForRecordingMode();
    }

    public void onVideoIconClick(View v) {
        FlurryAgent.logEvent("Main SwitchTovideo Clicked");
        getRecordingManager().setRecordingMode(RecordingMode.Video);
        updateViewsForRecordingMode();
    }

    /**
     * This handler and the four after it each log an analytics event and open a fixed web address
     * in an ACTION_VIEW activity.
     */
    public void onImLogoClick(View v) {
        FlurryAgent.logEvent("Info IM Website Clicked");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example")));
    }

    public void onAppLogoClick(View v) {
        FlurryAgent.logEvent("Info MM Website Clicked");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/example")));
    }

    public void onFacebookClick(View v) {
        FlurryAgent.logEvent("Info Facebook Website Clicked");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/exampleapp")));
    }

    public void onTwitterClick(View v) {
        FlurryAgent.logEvent("Info Twitter Website Clicked");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleapp")));
    }

    public void onYoutubeClick(View v) {
        FlurryAgent.logEvent("Info Youtube Website Clicked");
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")));
    }

    public void onSupportClick(View v) {
        FlurryAgent.logEvent("Info Support Clicked");
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
        activityManager.getMemoryInfo( mi );
        // Dividing by 1048576 (2^20) turns bytes into mebibytes; for example 536870912 available
        // bytes gives 512.
        long availableMegs = mi.availMem / 1048576L;

        final String subjectPrefix = getResources().getString(R.string.app_name);
        String subjectLine = subjectPrefix + " support";
        // The blank lines at the start leave room for the user's own message above the device
        // details.
        StringBuilder bodyText = new StringBuilder("\n\n\n\n\n*** Please don't edit information below ***\n\n");
        bodyText.append("App Name: ").append(getApplicationInfo().loadLabel(
                getPackageManager())).append("\n");
        bodyText.append("App Version: ").append(MojoMasksAndroidVersion.VERSION_STRING).append("\n");
        bodyText.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        bodyText.append("Model: ").append(Build.MODEL).append("\n");
        bodyText.append("Android OS: ").append(Build.VERSION.RELEASE).append("\n");
        // Reports the free space on the volume that holds the app's internal files directory, in
        // mebibytes.
        bodyText.append("Free space: ").append(new File(getFilesDir().getAbsoluteFile().toString()).
                getFreeSpace() / 1048576L).append("MB\n");
        bodyText.append("Free memory: ").append(availableMegs).append("MB\n");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The same body goes in as plain text and as HTML text, so mail apps that read either
        // extra get the details.
        emailIntent.setType("text/html").putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@vendor.example"}).putExtra(Intent.EXTRA_SUBJECT,
                subjectLine).putExtra(Intent.EXTRA_TEXT, bodyText.toString()).putExtra(
                Intent.EXTRA_HTML_TEXT, bodyText.toString());

        // The chooser lets the user pick which mail app sends the support request.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
    }

    public void onRateClick(View v) {
        FlurryAgent.logEvent("Info Rate Clicked");
        MojoMasksApplication.getInstance().getAppRater(this).demo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 3 is the request code used by startCaptureActivity; a cancelled or failed
            // capture shares nothing.
            case 3:
                if (resultCode == RESULT_OK) {
                    shareToMessenger();
                }
                break;
            default:
                break;
        }
    }

    // Private methods

    private File getExternalCacheFilename() {
        // Create a file name for the captured photo or video
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name has one-second resolution, so two captures in the same second of the same mode
        // get the same file; shareToMessenger deletes any existing file before copying.
        File tempFile;
        if (getRecordingManager().getRecordingMode() == RecordingMode.Video) {
            tempFile =
                    new File(getExternalCacheDir(), "VID_" + timeStamp + ".mp4");
        } else {
            tempFile =
                    new File(getExternalCacheDir(), "IMG_" + timeStamp + ".jpg");
        }
        return tempFile;
    }

    /**
     * Copies the captured media into the external cache and passes its Uri to Messenger; the
     * nested try blocks log a failure at the step that failed and then stop without sharing.
     */
    private void shareToMessenger() {
        // First copy the snapshot/video to a temp path accessible by the Messenger API
        File tmpFile = getExternalCacheFilename();
        Log.i(TAG, "External cache filename is " + tmpFile.getAbsolutePath());
        // Clears any earlier file with the same name before Files.copy writes the new one.
        if (tmpFile.exists()) {
            // Delete the temp file
            Log.i(TAG, "External cache file exists. Deleting");
            tmpFile.delete();
        }

        // If nothing exists at the capture path, the method returns without sharing and without
        // logging.
        File capturedMedia = new File(getRecordingManager().getCapturePath());
        if (capturedMedia.exists()) {
            try {
                Log.i(TAG, "Copying captured media to temp external cache");
                Files.copy(capturedMedia, tmpFile);
                Log.i(TAG, "Copying captured media successful");
                try {
                    Uri uri = Uri.fromFile(tmpFile);
                    try {
                        String mimeType;
                        MaskModel currentMask = getMaskManager().getCurrentMask();
                        // With no current mask, an empty product id goes into the share metadata.
                        MesContextMetadata metadata = MesContextMetadata.metadataWithProductId(currentMask == null ? "" : currentMask.productId);
                        if (getRecordingManager().getRecordingMode() == RecordingMode.Snapshot) {
                            mimeType = SHARE_INTENT_TYPE_IMAGE;
                        } else {
                            mimeType = SHARE_INTENT_TYPE_VIDEO;
                        }
                        // Share the photo
                        ShareToMessengerParams shareToMessengerParams =
                                ShareToMessengerParams.newBuilder(uri, mimeType)
                                        .setMetaData(metadata.metadataString())
                                        .build();
                        // When the app was opened from Messenger to pick content, the media goes
                        // back to that thread; otherwise a new share is started with
                        // SHARE_TO_MESSENGER_REQUEST_CODE.
                        if (shareContext.picking) {
                            MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
                        } else {
                            MessengerUtils.shareToMessenger(
                                    this,
                                    SHARE_TO_MESSENGER_REQUEST_CODE,
                                    shareToMessengerParams);
                        }
                        // The origin is only logged; it stays "UserLaunch" unless Messenger thread
                        // params name the reply or compose flow.
                        String origin = "UserLaunch";
                        if (shareContext.threadParams != null) {
                            switch (shareContext.threadParams.origin) {
                                case REPLY_FLOW:
                                    origin = "Reply";
                                    break;
                                case COMPOSE_FLOW:
                                    origin = "Compose";
                                    break;
                            }
                        }
                        Log.i(TAG, "Origin: " + origin);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed starting Messenger Share activity", e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed creating Uri for tempFile", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error copying captured media to temp file", e);
            }
        }
    }

    /**
     * Priority order: the mask whose product id is in the Messenger thread metadata, then the
     * first mask of the My Masks package; if neither is found the current mask is left as it is.
     */
    void setInitialMask() {
        MaskModel maskToApply = null;
        MessengerThreadParams threadParams = shareContext.threadParams;
        if (threadParams != null && threadParams.metadata != null) {
            MesContextMetadata metadata =
                    MesContextMetadata.metadataWithContextString(threadParams.metadata);
            if (metadata != null) {
                maskToApply = getMaskManager().findMaskByProductId(metadata.productId);
            }
        }
        if (maskToApply != null) {
            getMaskManager().setCurrentMask(maskToApply);
        } else if (getMaskManager().getMyMasksPackage() != null) {
            getMaskManager().setCurrentMask(getMaskManager().getMyMasksPackage().masks[0]);
        }
    }

    private void showAppRater() {
        AppRater appRater = MojoMasksApplication.getInstance().getAppRater(this);
        appRater.show();
    }

    private void setupListeners() {
        // A tap on the slider flips the mode instead of dragging it: progress 0 (snapshot side)
        // selects Video, any other progress selects Snapshot, and the animation then moves the
        // thumb to match.
        captureSwitchSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int progress = captureSwitchSlider.getProgress();
                    if (progress == 0) {
                        getRecordingManager().setRecordingMode(RecordingMode.Video);
                    } else {
                        getRecordingManager().setRecordingMode(RecordingMode.Snapshot);
                    }
                    updateViewsForRecordingMode();
                }
                // Returning true consumes every touch, so the SeekBar never handles a drag itself.
                return true;
            }
        });

        // Swiping left moves forward and swiping right moves back through the mask list.
        liveImageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                MainActivity.this.onSwipeRight();
            }

            @Override
            public void onSwipeLeft() {
                MainActivity.this.onSwipeLeft();
            }
        });
    }

    private void onSwipeLeft() {
        selectNextMaskWithOffset(1);
    }

    private void onSwipeRight() {
        selectNextMaskWithOffset(-1);
    }

    private void selectNextMaskWithOffset(int offset) {
        // The package last chosen in MasksActivity is used only if it exists and is owned;
        // otherwise swiping steps through the My Masks package.
        PackageModel maskPackage =
                getMaskManager().findMaskPackageById(MasksActivity.selectedPackageOnLastShow);
        if (maskPackage == null || !maskPackage.isOwned()) {
            maskPackage = getMaskManager().getMyMasksPackage();
        }
        List<MaskModel> masks = Arrays.asList(maskPackage.masks);
        if (!masks.isEmpty()) {
            // indexOf gives -1 when the current mask is not in this package, so offset 1 selects
            // index 0 and offset -1 counts from the end.
            int idx = masks.indexOf(getMaskManager().getCurrentMask());
            // Adding size before the modulo wraps both ends: with 3 masks, index 2 plus 1 gives
            // (3+2+1)%3 = 0, and index 0 minus 1 gives (3+0-1)%3 = 2; Math.max keeps the index at
            // 0 or above.
            idx = Math.max((masks.size() + idx + offset) % masks.size(), 0);
            getMaskManager().setCurrentMask(masks.get(idx));
        }
    }

    // Private methods (activity switching)

    private void startSplashActivity() {
        startInternalActivity(new Intent(this, SplashActivity.class));
    }

    private void startCalibrationActivity() {
        startInternalActivity(new Intent(this, CalibrationActivity.class));
    }

    private void showInfoFragment() {
        infoFragment.getView().setVisibility(View.VISIBLE);
        uiLayout.setVisibility(View.GONE);
    }

    /**
     * Takes a View so it can serve as a click handler; the argument is never read, so
     * onBackPressed passes null.
     */
    public void hideInfoFragment(View view) {
        infoFragment.getView().setVisibility(View.GONE);
        uiLayout.setVisibility(View.VISIBLE);
    }

    private void startMasksActivity() {
        startInternalActivity(new Intent(this, MasksActivity.class));
    }

    private void startCaptureActivity() {
        startInternalActivityForResult(new Intent(this, CaptureActivity.class), 3);
    }

    private void updateViewsForRecordingMode() {
        ValueAnimator anim;
        if (getRecordingManager().getRecordingMode() == RecordingMode.Snapshot) {
            captureButton.setImageResource(R.drawable.main_capture_snapshot_button_selector);
            // The slider animates toward 0 for Snapshot and toward its maximum for Video, starting
            // from its current progress.
            anim = ValueAnimator.ofInt(captureSwitchSlider.getProgress(), 0);
        } else {
            captureButton.setImageResource(R.drawable.main_capture_video_button_selector);
            anim = ValueAnimator.ofInt(captureSwitchSlider.getProgress(), captureSwitchSlider.getMax());
        }

        // Over 100 ms each animated value is written back as slider progress, which moves the
        // thumb smoothly.
        anim.setDuration(100);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (int) animation.getAnimatedValue();
                captureSwitchSlider.setProgress(animProgress);
            }
        });

        anim.start();
    }

    private void initEasterEggListener() {
        // The hidden gesture is wired up only outside the Production runtime environment.
        if (MojoMasksConstants.RUNTIME_ENVIRONMENT != MojoMasksConstants.RuntimeEnvironment.Production) {
            View overlay = findViewById(R.id.transparentOverlay);
            overlay.setOnTouchListener(new View.OnTouchListener() {
                // Both fields belong to this listener instance, so the tap count lives as long as
                // the activity's overlay.
                int numberOfClicks = 0;
                long timeOfLastClick = 0L;

                private void resetTimer() {
                    Date now = new Date();
                    timeOfLastClick = now.getTime() / 1000L;  // In seconds
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (numberOfClicks == 0) {
                            numberOfClicks = 1;
                            resetTimer();
                        } else {
                            Date now = new Date();
                            Long longTime = now.getTime() / 1000L;  // In seconds
                            // Times are whole seconds, so a tap counts toward the sequence when
                            // the truncated seconds differ by 0 or 1 from the last tap.
                            if ((longTime - timeOfLastClick) < 2L) {
                                // Update the click time
                                numberOfClicks += 1;
                                timeOfLastClick = longTime;
                            } else {
                                // Clicks were too far apart - reset and restart
                                numberOfClicks = 1;
                                resetTimer();
                            }
                        }

                        // On the tenth quick tap AppInfoActivity opens and the count goes back to
                        // 0, so another ten taps are needed to open it again.
                        if (numberOfClicks >= 10) {
                            startInternalActivity(new Intent(MainActivity.this,
                                    AppInfoActivity.class));
                            numberOfClicks = 0;
                            resetTimer();
                        }
                    }
                    // Returning false lets each touch fall through to the views beneath the
                    // transparent overlay.
                    return false;
                }
            });
        }
    }

}

/*
 * Wires crash reporting, the HTTP cache and the shared managers in onCreate, then finishes
 * start-up in three later calls. Each camera frame goes from CameraManager into FacePaintManager
 * together with the camera's rotation and mirroring. A mask change published in the property tree
 * is forwarded to the engine. The initialized flag turns true only at the end of foregroundInit.
 */
package com.ellerix.mojomasksandroid;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.util.Log;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.imwebservicessupportandroid.CrashReportUploader;
import com.ellerix.miscutilsandroid.AssetHelpers;
import com.ellerix.miscutilsandroid.CameraManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.mojomasksandroid.RecordingManager.RecordingMode;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;

import im.delight.apprater.AppRater;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.io.File;

/**
 * The application: owns the managers every screen shares and runs the app's initialization.
 * onCreate builds them on the main thread (MaskManager and DataModelManager create Handlers);
 * SplashActivity then calls backgroundInit, initMaskManager and foregroundInit in that order.
 */
@ReportsCrashes(formKey = "")
public class MojoMasksApplication extends Application {
    private static final String TAG = "MojoMasksApplication";
    /**
     * Asset folder holding what the face paint engine needs; it is copied to the data dir.
     */
    private static final String FACE_PAINT_ASSET_FOLDER = "FacePaint";
    /**
     * Looked up inside the extracted FacePaint folder and passed to setTrackingModel.
     */
    private static final String TRACKING_MODEL_FILE_NAME = "TrackingModel.bin";
    /**
     * Handed to Reachability together with REACHABILITY_URL.
     */
    private static final int REACHABILITY_TIMEOUT = 5000;

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static MojoMasksApplication instance;

    private PropertyTree propertyTree;
    private FacePaintManager facePaintManager;
    private CameraManager cameraManager;
    private RecordingManager recordingManager;
    private MaskManager maskManager;
    private PushNotificationManager pushNotificationManager;
    /**
     * Volatile so that a thread other than the one running foregroundInit sees the true value once
     * it is written.
     */
    private volatile boolean initialized = false;

    public static MojoMasksApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // ACRA is set up before the rest of onCreate, so failures later in start-up get reported
        // through CrashReportUploader.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new CrashReportUploader(this,
                MojoMasksConstants.CRASH_REPORT_UPLOAD_URL.toString(), MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID));
        // This has to run before any download, because CachedHttpDownloader creates its request
        // queue and cache only in init.
        CachedHttpDownloader.init(this);

        propertyTree = new PropertyTree();
        facePaintManager = new FacePaintManager(MojoMasksConstants.FACE_PAINT_LICENSE);
        cameraManager = new CameraManager(new CameraManager.NewFrameCallback() {
            @Override
            public void onNewFrame(byte[] data, Camera.Size size, int format) {
                // The sensor orientation is the clockwise turn that makes the image upright; a
                // front camera's picture is also mirrored.
                Camera.CameraInfo info = cameraManager.getCurrentCameraInfo();
                facePaintManager.processVideoSample(data, size, format, info.orientation,
                        info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        }, null, new CameraManager.CameraSettings());
        recordingManager = new RecordingManager(facePaintManager);
        recordingManager.setRecordingMode(RecordingMode.Snapshot);
        maskManager = new MaskManager(this, new Reachability(this, MojoMasksConstants.REACHABILITY_URL, REACHABILITY_TIMEOUT),
                getFilesDir(), MojoMasksConstants.GOOGLE_PLAY_PUBLIC_KEY);
        pushNotificationManager = new PushNotificationManager();

        // The engine always wears the current mask.
        propertyTree.subscribe("/Application/MaskManager/Mask/Status", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String path, Object newValue) {
                MaskModel mask = maskManager.getCurrentMask();
                // newValue is an Object, so it is compared as a boxed Integer. A value of another
                // type, another message or a missing current mask leaves the engine's mask
                // unchanged.
                if (Integer.valueOf(MaskManager.MESSAGE_CURRENT_MASK_CHANGED).equals(newValue) && mask != null) {
                    facePaintManager.setFacePaintMask(maskManager.getMaskModelFile(mask));
                }
            }
        });
    }

    /**
     * The slow part of start-up, run on SplashActivity's worker thread.
     */
    public void backgroundInit() throws Exception {
        // Extraction must finish before the next call, which points the engine at
        // files/FacePaint/TrackingModel.bin.
        AssetHelpers.extractAssetsRecursive(FACE_PAINT_ASSET_FOLDER, getFilesDir(), getAssets(), true);
        facePaintManager.setTrackingModel(
                new File(new File(getFilesDir(), FACE_PAINT_ASSET_FOLDER), TRACKING_MODEL_FILE_NAME).getAbsolutePath());
        pushNotificationManager.register();
    }

    /**
     * Delegates to MaskManager.backgroundInit. foregroundInit expects the owned packs that this
     * step provides to be on disk already.
     */
    public void initMaskManager() {
        maskManager.backgroundInit();
    }

    /**
     * Runs on the UI thread once the owned packs are on disk.
     */
    public void foregroundInit() throws Exception {
        // The engine is started before the camera resumes, so the frames that onNewFrame forwards
        // reach a started engine.
        facePaintManager.start();
        cameraManager.resume();
        // Set last, so isInitialized is true only after both start calls have returned without
        // throwing.
        initialized = true;
        Log.i(TAG, "initialized");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Each call builds a new AppRater for the given activity.
     */
    public AppRater getAppRater(Activity activity) {
        return new AppRater(activity);
    }

    public PropertyTree getPropertyTree() {
        return propertyTree;
    }

    public FacePaintManager getFacePaintManager() {
        return facePaintManager;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public RecordingManager getRecordingManager() {
        return recordingManager;
    }

    public MaskManager getMaskManager() {
        return maskManager;
    }
}

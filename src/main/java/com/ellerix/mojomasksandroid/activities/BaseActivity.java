/*
 * Gives every screen the same manager instances by asking the application singleton on each call
 * instead of keeping copies.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.Activity;

import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.miscutilsandroid.CameraManager;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.RecordingManager;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;

/**
 * Base of the app's screens. Hands out the application's shared managers.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Each getter depends on MojoMasksApplication.onCreate having set the instance and built its
     * managers. Before that, getInstance returns null.
     */
    public CameraManager getCameraManager() {
        return MojoMasksApplication.getInstance().getCameraManager();
    }

    public MaskManager getMaskManager() {
        return MojoMasksApplication.getInstance().getMaskManager();
    }

    public PropertyTree getPropertyTree() {
        return MojoMasksApplication.getInstance().getPropertyTree();
    }

    public RecordingManager getRecordingManager() {
        return MojoMasksApplication.getInstance().getRecordingManager();
    }

    public FacePaintManager getFacePaintManager() {
        return MojoMasksApplication.getInstance().getFacePaintManager();
    }
}

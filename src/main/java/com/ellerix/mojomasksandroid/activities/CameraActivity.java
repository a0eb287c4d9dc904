/*
 * Base for the camera screens, keeping the shared camera running while moving between the app's
 * own screens. Each internal navigation method and Back set transitioningActivity before leaving,
 * so the next onPause skips pausing the camera. onPause then clears the flag, so pauses caused
 * from outside the app still pause it, and onResume always resumes it.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

public abstract class CameraActivity extends BaseActivity {
    private static final String TAG = CameraActivity.class.getName();

    protected boolean transitioningActivity = false;
    public void finishInternalActivity() {
        transitioningActivity = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        transitioningActivity = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called for " + getLocalClassName());
        // Keep the camera running while moving between internal activities
        if (!transitioningActivity) {
            getCameraManager().pause();
        }
        // Cleared every time, so one flag covers a single pause only.
        transitioningActivity = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called for " + getLocalClassName());

        // Resume failures are printed rather than thrown, so the screen still opens.
        try {
            getCameraManager().resume();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, Bundle options) {
        transitioningActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    public void startInternalActivity(Intent intent) {
        transitioningActivity = true;
        super.startActivity(intent);
    }

    public void startInternalActivityForResult(Intent intent, int requestCode) {
        transitioningActivity = true;
        super.startActivityForResult(intent, requestCode);
    }
}

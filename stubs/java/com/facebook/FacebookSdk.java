// Stand-in for the Facebook SDK (sign-in/share service, not served here): only the start-up calls MainActivity makes.
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Remembers whether the SDK was started in this process.
 */
public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (!initialized) {
            initialized = true;
            Log.i(TAG, "Initialized for " + context.getApplicationContext().getPackageName());
        }
    }
}

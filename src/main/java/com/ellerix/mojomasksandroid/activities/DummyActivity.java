/*
 * Closes itself as soon as it resumes, showing no screen of its own.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.Activity;

public class DummyActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}

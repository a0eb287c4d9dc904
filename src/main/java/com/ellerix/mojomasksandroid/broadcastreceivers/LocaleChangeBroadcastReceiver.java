package com.ellerix.mojomasksandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives locale change broadcasts; currently ignores them.
 */
public class LocaleChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Called when a system broadcast is received.
     * @param context The context in which this was called
     * @param intent The received broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

package com.ellerix.mojomasksandroid.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push messages (com.google.android.c2dm.intent.RECEIVE) and hands each one, with
 * its extras, to {@link GcmIntentService}.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Called when a push message broadcast is received.
     * @param context The context in which this was called
     * @param intent The received broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        context.startService(intent.setComponent(service));
    }
}

package com.ellerix.mojomasksandroid;

import android.content.Intent;

import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;

/**
 * What Messenger said when it launched the app: the thread parameters carried by the intent, and
 * whether Messenger is waiting for the app to pick content to send back.
 */
public class MesShareContext {
    /**
     * True when Messenger opened the app to pick content; the capture is then handed back with
     * MessengerUtils.finishShareToMessenger instead of starting a new share.
     */
    public boolean picking;

    /**
     * The Messenger thread parameters, or null when the app was not launched from Messenger.
     */
    public MessengerThreadParams threadParams;

    /**
     * Reads the Messenger thread parameters from the intent. An intent that carries them comes
     * from Messenger's reply or compose flow, which waits for the app to pick content.
     */
    public static MesShareContext fromIntent(Intent intent) {
        MesShareContext shareContext = new MesShareContext();
        shareContext.threadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
        shareContext.picking = (shareContext.threadParams != null);
        return shareContext;
    }
}

package com.ellerix.mojomasksandroid.broadcastreceivers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.activities.MainActivity;

/**
 * Handles the push messages that {@link GcmBroadcastReceiver} hands on: a message with text is
 * shown as a notification that opens the app. Only one such notification is shown at a time; a
 * newer message replaces it.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "push";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Cancels the notification shown for the last push message, if any. Safe to call from any
     * thread.
     */
    public static void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) MojoMasksApplication
                .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Runs on the service's worker thread. Send errors and deleted-message notices are only
     * logged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "Send error: " + extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The text comes in "message"; "alert" is read when "message" is missing.
                String text = extras.getString("message");
                if (text == null) {
                    text = extras.getString("alert");
                }
                if (text == null) {
                    Log.i(TAG, "Push message without text: " + extras);
                } else {
                    showNotification(text);
                }
            }
        }
    }

    private void showNotification(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // From API 26 on a notification needs a channel; creating an existing channel again does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}

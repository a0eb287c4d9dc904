/*
 * Covers push registration during start-up and how GcmIntentService turns incoming messages into a
 * notification. receive imitates delivery: it broadcasts the intent with the app's package as
 * category and idles the main looper so the receiver runs. It then takes the service the receiver
 * started and runs that IntentService synchronously. shown requires that exactly one notification
 * is up, so a newer message must replace the older one rather than add to it.
 */
package com.ellerix.mojomasksandroid.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;
import com.ellerix.webservicesstandin.WebServicesStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push registration during start-up, and incoming messages shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private AppHost host;

    /**
     * Robolectric's shadow of the app's notification manager, read afresh on each call.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Broadcasts a message as the messaging service does, then runs the service it started. */
    private void receive(Intent message) {
        // The category with the package name is added before sending; the broadcast is then
        // handled when the looper idles.
        host.app.sendBroadcast(message.addCategory(host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        // Fails unless the receiver started GcmIntentService.
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Builds and creates the service, then handles the intent on the calling thread, so any
        // notification exists when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private static Intent message() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE");
    }

    /** The one notification shown, and its text. */
    private Notification shown(String text) {
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        // Compares the notification's EXTRA_TEXT, the text shown to the user.
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    @Test
    public void startUpRegistersAndMessageShowsNotificationUntilMainResumes() throws Exception {
        host = AppHost.startedToCalibration();
        WebServicesStandIn server = AppHost.server();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        // The registration id comes from default shared preferences under GoogleRegistrationId;
        // while it is unset the empty default matches no registration, so the wait continues.
        host.waitFor("registration PUT", 20, () -> server.getRegistrations().containsKey(
                preferences.getString("GoogleRegistrationId", "")));
        String id = preferences.getString("GoogleRegistrationId", "");
        assertFalse(id.isEmpty());
        // The server stores the registration body as JSON under the id, carrying the token,
        // package name and device type.
        JSONObject registration = new JSONObject(server.getRegistrations().get(id));
        assertEquals(id, registration.getString("deviceToken"));
        assertEquals(host.app.getPackageName(), registration.getString("bundleId"));
        assertEquals("android", registration.getString("deviceType"));
        // Only the prefix of the Authorization header is checked.
        assertTrue(server.getLastRequestHeaders(WebServicesStandIn.DEVICES_PATH + id)
                .getFirst("Authorization").startsWith("IM MOJOANDROID:"));

        receive(message().putExtra("message", "New masks are in"));
        Notification notification = shown("New masks are in");
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ((CalibrationActivity) host.front()).onCalibrateClick(null);
        host.waitFor("main screen", 30, () -> host.front() instanceof MainActivity);
        // Reaching the main screen removes the notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void onlyMessagesWithTextNotifyAndTheNewestReplaces() throws Exception {
        host = new AppHost();
        // Messages typed send_error or deleted_messages, and messages with only a badge, show
        // nothing.
        receive(message().putExtra("message_type", "send_error").putExtra("message", "a"));
        receive(message().putExtra("message_type", "deleted_messages").putExtra("message", "b"));
        receive(message().putExtra("badge", "3"));
        assertEquals(0, notifications().size());

        // alert is used as the text when there is no message.
        receive(message().putExtra("alert", "Alert text"));
        shown("Alert text");
        // message wins over alert, and the new notification replaces the earlier one.
        receive(message().putExtra("message", "Newest").putExtra("alert", "ignored"));
        shown("Newest");
    }
}

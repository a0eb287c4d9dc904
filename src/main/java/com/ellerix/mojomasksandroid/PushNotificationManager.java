/*
 * Registers the device for push notifications on a background thread, in two steps. First it gets
 * a Google Cloud Messaging registration id, which is cached in the default shared preferences.
 * Then it sends a JSON description of the device by HTTP PUT to the registration web service, with
 * that id as the last URL segment. The cached id is the state the two steps share, so the GCM step
 * must run first. Errors are logged and swallowed rather than thrown.
 */
package com.ellerix.mojomasksandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.ellerix.imwebservicessupportandroid.WebClient;
import com.ellerix.mojomasksandroid.broadcastreceivers.GcmIntentService;
import com.ellerix.mojomasksandroid.build.MojoMasksAndroidVersion;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationManager
{
    private static final String TAG = "PushNotificationManager";
    /**
     * Preference key for the cached GCM id; an empty or missing value makes the next run request a
     * new id.
     */
    private static final String GOOGLE_REGISTRATION_ID_KEY = "GoogleRegistrationId";
    /**
     * Together these turn the time-zone offset into a fixed six-digit string. Adding 100000 keeps
     * offsets above -100000 seconds non-negative, and the width pads with leading zeros.
     */
    private static final int NUMBER_LENGTH = 6;
    private static final int NUMBER_OFFSET = 100000;



    /**
     * Returns at once and does the work on a new thread, since gcm.register blocks; each call
     * starts another thread.
     */
    public void register() {
		new Thread(new Runnable() {
			@Override
			public void run() {
                // The notification is removed before the Play Services check, so it happens even
                // where registration is skipped.
                GcmIntentService.removeNotification();
                if (checkPlayServices())
                {
                    // Must precede the web step, which reads the id this step stores; the web step
                    // runs whatever the outcome here.
                    registerWithGoogleCloudMessaging();
                    registerDeviceWithWebServices();
                }
			}
		}).start(); // start the thread
	}

    private void registerWithGoogleCloudMessaging() {
        try {
            // A non-empty cached id is reused, so gcm.register is called only when none is stored.
            String googleRegistrationId = getGoogleRegistrationId();
            if (Strings.isNullOrEmpty(googleRegistrationId)) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MojoMasksApplication.getInstance());
                googleRegistrationId = gcm.register(MojoMasksConstants.GOOGLE_CLOUD_MESSAGING_SENDER_ID);
                setGoogleRegistrationId(googleRegistrationId);
            }
        }
        catch (IOException ex)
        {
            Log.i(TAG, ex.getMessage());
        }
    }

    /**
     * Turns any exception into a logged false; register() ignores the result.
     */
    private boolean registerDeviceWithWebServices() {
        boolean registered = false;
        try
        {
            registered = registerForPushNotifications();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return registered;
    }

    /**
     * True when Play Services is available or only needs an update; user-recoverable errors also
     * give false, just without the log line.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MojoMasksApplication.getInstance());
        if (resultCode != ConnectionResult.SUCCESS) {
            // An outdated Play Services version is still accepted
            if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            {
                return true;
            }

            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getGoogleRegistrationId() {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MojoMasksApplication.getInstance());
    	return sharedPreferences.getString(GOOGLE_REGISTRATION_ID_KEY, "");
    }

    /**
     * Stores the registration ID.
     *
     * @param googleRegistrationId for GCM.
     */
    private void setGoogleRegistrationId(String googleRegistrationId) {
    	final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MojoMasksApplication.getInstance());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GOOGLE_REGISTRATION_ID_KEY, googleRegistrationId);
        // commit writes synchronously on this background thread, so the id is stored before
        // registerForPushNotifications reads it back.
        editor.commit();
    }

    /**
     * The URL keeps the base URL's scheme, authority and path and adds the stored id as one more
     * segment, which appendPath encodes. Returns true only when WebClient reports success; any
     * exception gives false.
     */
    public boolean registerForPushNotifications() {
        String deviceRegistrationId = getGoogleRegistrationId();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(MojoMasksConstants.PUSH_NOTIFICATION_REGISTRATION_BASE_URL.getProtocol())
                .encodedAuthority(MojoMasksConstants.PUSH_NOTIFICATION_REGISTRATION_BASE_URL.getAuthority())
                .path(MojoMasksConstants.PUSH_NOTIFICATION_REGISTRATION_BASE_URL.getPath())
                .appendPath(deviceRegistrationId);

        Uri registrationUri = uriBuilder.build();

        String devicePushRegistrationURL = registrationUri.toString();

        boolean success = false;
        try
        {
            WebClient webClient =  new WebClient(MojoMasksApplication.getInstance().getPackageName(), MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
            URL url = new URL(devicePushRegistrationURL);

            webClient.sendRequest(url, WebClient.HttpType.PUT, getPushNotificationRegistrationBody());
            success = webClient.isSuccess();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return success;
    }

    /**
     * Returns null if a JSONException occurs while the body is being filled.
     */
    private String getPushNotificationRegistrationBody() {



        String pushRegistrationBody = null;
        // These reads sit outside the try, so an exception from them, such as getDeviceId lacking
        // phone-state permission, reaches registerForPushNotifications, which catches it.
        Context applicationContext = MojoMasksApplication.getInstance().getApplicationContext();
        Configuration configuration = applicationContext.getResources().getConfiguration();
        Locale locale = configuration.locale;
        TimeZone timeZone = TimeZone.getDefault();
        TelephonyManager telephonyManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        try {

            JSONObject pushRegistrationJsonBody = new JSONObject();
            pushRegistrationJsonBody.put("bundleId", MojoMasksApplication.getInstance().getPackageName());
            pushRegistrationJsonBody.put("appVersion", MojoMasksAndroidVersion.VERSION_STRING);
            pushRegistrationJsonBody.put("deviceToken", getGoogleRegistrationId());
            pushRegistrationJsonBody.put("deviceName", Build.DEVICE);
            pushRegistrationJsonBody.put("deviceModel", Build.MODEL);
            pushRegistrationJsonBody.put("deviceVersion", Build.VERSION.RELEASE);
            // Raw offset in seconds, daylight saving excluded, plus 100000, zero-padded to six
            // digits. UTC+2 gives "107200"; UTC-5 gives -18000 + 100000 = 82000, written "082000".
            pushRegistrationJsonBody.put("secondsFromGMT", String.format("%0" + NUMBER_LENGTH + "d", timeZone.getRawOffset() / 1000 + NUMBER_OFFSET));
            pushRegistrationJsonBody.put("preferredLanguage", locale.getLanguage());
            pushRegistrationJsonBody.put("notificationType", 7);
            pushRegistrationJsonBody.put("active", true);
            pushRegistrationJsonBody.put("alias", deviceId);
            pushRegistrationJsonBody.put("locale", locale.toString());
            pushRegistrationJsonBody.put("language", locale.getLanguage());
            pushRegistrationJsonBody.put("timezone", timeZone.getDisplayName(false, TimeZone.SHORT));
            // A one-element array holding an empty string, not an empty array.
            pushRegistrationJsonBody.put("tags", new JSONArray().put(""));
            pushRegistrationJsonBody.put("deviceType", "android");


            pushRegistrationBody = pushRegistrationJsonBody.toString();
        }
        catch (JSONException jex)
        {
            Log.e(TAG, "JSON Exception: " + jex.getMessage());
        }
        return pushRegistrationBody;
    }
}

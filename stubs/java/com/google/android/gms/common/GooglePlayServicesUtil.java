// Stand-in for Google Play services (host app on the device, not served here): the availability check; this stand-in is the services, so they are available.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability of Play services to the app.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * The services are this stand-in, present in the app's own process, so they are always
     * available.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Only an outdated version can be fixed by the user (by updating).
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}

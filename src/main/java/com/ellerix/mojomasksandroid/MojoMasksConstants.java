package com.ellerix.mojomasksandroid;

import com.ellerix.mojomasksandroid.build.MojoMasksAndroidVersion;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * App-wide settings. The web services URLs come from the system property
 * "mojomasks.webservices.url" (default http://127.0.0.1:8080/api/), where the web services run.
 */
public final class MojoMasksConstants {
    public enum RuntimeEnvironment {
        Development,
        Production
    }

    /**
     * valueOf throws for any name other than Development or Production, and this fails the loading
     * of the class.
     */
    public static final RuntimeEnvironment RUNTIME_ENVIRONMENT =
            RuntimeEnvironment.valueOf(MojoMasksAndroidVersion.RUNTIME_ENVIRONMENT);

    public static final URL WEB_SERVICES_BASE_URL =
            url(System.getProperty("mojomasks.webservices.url", "http://127.0.0.1:8080/api/"));
    public static final URL RECEIPT_VALIDATION_SERVER_URL = url(WEB_SERVICES_BASE_URL + "v1/MOJO/receipts/android/validate");
    public static final URL PUSH_NOTIFICATION_REGISTRATION_BASE_URL = url(WEB_SERVICES_BASE_URL + "v1/MOJO/devices/android");
    public static final URL CRASH_REPORT_UPLOAD_URL = url(WEB_SERVICES_BASE_URL + "v1/MOJO/crashreports/android");
    public static final URL REACHABILITY_URL = url(WEB_SERVICES_BASE_URL + "v1/ping");

    public static final String WEB_SERVICES_ACCESS_KEY_ID = "MOJOANDROID";
    public static final String GOOGLE_CLOUD_MESSAGING_SENDER_ID = "mojomasks";

    /**
     * No licence or store key ships with the app: both stay empty.
     */
    public static final String FACE_PAINT_LICENSE = "";
    public static final String GOOGLE_PLAY_PUBLIC_KEY = "";

    private MojoMasksConstants() {
    }

    /**
     * Turns a malformed spec into an unchecked exception. During static initialisation, this
     * surfaces as ExceptionInInitializerError.
     */
    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(spec, e);
        }
    }
}

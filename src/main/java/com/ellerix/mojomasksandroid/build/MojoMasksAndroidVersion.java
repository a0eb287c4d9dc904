/*
 * Build version constants held as plain static finals: the dotted full and short version strings,
 * their numeric parts, a deploy tag, a changeset id, the runtime environment and a set of labels.
 */
package com.ellerix.mojomasksandroid.build;

public final class MojoMasksAndroidVersion {
    public static final String FULL_VERSION_STRING = "2.0.28.40863";
    public static final String VERSION_STRING = "2.0.28";
    public static final int VERSION_MAJOR = 2;
    public static final int VERSION_MINOR = 0;
    public static final int VERSION_POINT = 28;
    public static final int VERSION_REVISION = 40863;
    public static final String DEPLOY_TAG = "40863";
    public static final String VERSION_CHANGESET = "409e95ab5129";
    public static final String VERSION_RELEASE = "";
    public static final String RUNTIME_ENVIRONMENT = "Production";

    public static final String[] LABELS = new String[] { "LiveDriverSDKInternal", "Production", "Deployment" };
}

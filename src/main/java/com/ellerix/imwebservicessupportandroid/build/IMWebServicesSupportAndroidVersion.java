/*
 * Build identity constants: the runtime environment, the version as text and as numeric parts, a
 * changeset, a deploy tag and a list of labels.
 */
package com.ellerix.imwebservicessupportandroid.build;

public final class IMWebServicesSupportAndroidVersion
{
    public static final String RUNTIME_ENVIRONMENT = "Production";
    
    /**
     * The full string is the major, minor, point and revision fields joined with dots, and
     * VERSION_STRING omits the revision, so the text and numeric fields must be changed together.
     */
    public static final String FULL_VERSION_STRING = "2.0.28.40863";
    public static final String VERSION_STRING = "2.0.28";
    
    public static final int VERSION_MAJOR = 2;
    public static final int VERSION_MINOR = 0;
    public static final int VERSION_POINT = 28;
    public static final int VERSION_REVISION = 40863;
    
    public static final String VERSION_CHANGESET = "409e95ab5129";
    public static final String VERSION_RELEASE = "";
    public static final String DEPLOY_TAG = "40863";
    
    public static final String[] LABELS = new String[] {"LiveDriverSDKInternal", "Production", "Deployment"};
}

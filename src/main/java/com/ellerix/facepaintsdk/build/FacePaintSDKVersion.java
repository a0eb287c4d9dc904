/*
 * Holds compile-time constants that identify this SDK build: its labels, a deployment flag and the
 * version fields.
 */
package com.ellerix.facepaintsdk.build;

public final class FacePaintSDKVersion {
    public static final String LABELS[] = {
            "CreateAndroidThirdParty",
            "Deployment",
            "LiveDriverSDKInternal",
    };
    /**
     * As a static final boolean this is a compile-time constant, so code in other classes that
     * tests it has the value inlined when compiled.
     */
    public static final boolean DEPLOYMENT = false;
    /**
     * Joins VERSION_STRING and VERSION_REVISION, so 0.0.0 with revision 999999 gives 0.0.0.999999.
     */
    public static final String FULL_VERSION_STRING = "0.0.0.999999";
    public static final int VERSION_MAJOR = 0;
    public static final int VERSION_MINOR = 0;
    public static final int VERSION_POINT = 0;
    public static final int VERSION_REVISION = 999999;
    public static final String VERSION_RELEASE = "";
    public static final String VERSION_STRING = "0.0.0";
    public static final String VERSION_CHANGESET = "7a0cab254bbc";
    public static final String DEPLOY_TAG = "";
}

/*
 * Holds this module's build metadata as compile-time constants. Nothing here derives one value
 * from another, so the text and integer fields must be kept in agreement when any of them changes.
 */
package com.ellerix.appraterandroid.build;

public final class AppRaterAndroidVersion
{

	public static final String VERSION_STRING = "2.0.28";

	/**
	 * Joins VERSION_STRING with VERSION_REVISION, so 2.0.28 plus 40863 gives 2.0.28.40863.
	 */
	public static final String FULL_VERSION_STRING = "2.0.28.40863";

	public static final String DEPLOY_TAG = "40863";

	public static final String VERSION_CHANGESET = "409e95ab5129";

	public static final int VERSION_REVISION = 40863;

	public static final int VERSION_MAJOR = 2;

	public static final int VERSION_MINOR = 0;

	public static final int VERSION_POINT = 28;

	public static final String VERSION_RELEASE = "";

    public static final String[] LABELS = 
    {        "LiveDriverSDKInternal","Production","Deployment" ,     };

	public static final String RUNTIME_ENVIRONMENT = "Production";
}

/*
 * Holds the downloader module's build metadata as constants. They carry the same values as the
 * rater module's version class, and nothing derives one field from another.
 */
package com.ellerix.cachedhttpdownloader.build;

public final class CachedHttpDownloaderVersion
{

	public static final String VERSION_STRING = "2.0.28";

	/**
	 * Built as VERSION_STRING plus VERSION_REVISION; DEPLOY_TAG holds that same revision as text.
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

/*
 * Static factories that wrap native handles returned by the JNI layer in Java proxy objects.
 */
package com.ellerix.facepaintsdk;

public class FacePaintSDKJava
{
	public static IFacePaint CreateFacePaint(String licenseKey)
	{
		long cPtr = FacePaintSDKJavaJNI.CreateFacePaint(licenseKey);
		// A zero handle yields null, so callers such as the manager constructors receive null.
		return (cPtr == 0) ? null : new IFacePaint(cPtr, false);
	}

	public static void DestroyFacePaint(IFacePaint facePaint)
	{
		FacePaintSDKJavaJNI.DestroyFacePaint(IFacePaint.getCPtr(facePaint), facePaint);
	}

	public static IFacePaintInternal CreateFacePaintInternal(String jsonLicense)
	{
		long cPtr = FacePaintSDKJavaJNI.CreateFacePaintInternal(jsonLicense);
		return (cPtr == 0) ? null : new IFacePaintInternal(cPtr, false);
	}
}

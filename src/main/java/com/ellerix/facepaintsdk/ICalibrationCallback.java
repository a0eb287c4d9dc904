/*
 * Wraps a native calibration callback in Java by holding its address and an ownership flag. The
 * native object is freed only while Java owns it. The public constructor links the object to
 * native code, so that native events reach overridden Java methods.
 */
package com.ellerix.facepaintsdk;

public class ICalibrationCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ICalibrationCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ICalibrationCallback obj) {
    // Returns 0 for null, so a native call receives a null address.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: it frees the native object only while owned, then zeroes the
   * address, so repeat calls, including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_ICalibrationCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clears ownership first, so delete drops the address without freeing the native object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    FacePaintSDKJavaJNI.ICalibrationCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    FacePaintSDKJavaJNI.ICalibrationCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnCalibrationReset() {
    FacePaintSDKJavaJNI.ICalibrationCallback_OnCalibrationReset(swigCPtr, this);
  }

  public void OnCalibrationStarted() {
    FacePaintSDKJavaJNI.ICalibrationCallback_OnCalibrationStarted(swigCPtr, this);
  }

  public void OnCalibrationFinished() {
    FacePaintSDKJavaJNI.ICalibrationCallback_OnCalibrationFinished(swigCPtr, this);
  }

  public ICalibrationCallback() {
    this(FacePaintSDKJavaJNI.new_ICalibrationCallback(), true);
    FacePaintSDKJavaJNI.ICalibrationCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}

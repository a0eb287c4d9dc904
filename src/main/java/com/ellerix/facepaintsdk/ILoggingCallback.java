/*
 * Wraps a native logging callback object whose LogInfo, LogWarning and LogError forward messages
 * through the JNI bridge. The public constructor creates the native object, takes ownership and
 * then connects this Java instance to it. The ownership methods move responsibility for freeing
 * the native object between Java and native code.
 */
package com.ellerix.facepaintsdk;

public class ILoggingCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ILoggingCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ILoggingCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_ILoggingCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so the delete() that follows only zeroes the pointer and leaves the
   * native object alone.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Updates both the Java flag and the native side, so the two agree on which side frees the
   * object.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    FacePaintSDKJavaJNI.ILoggingCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    FacePaintSDKJavaJNI.ILoggingCallback_change_ownership(this, swigCPtr, true);
  }

  public void LogInfo(String message) {
    FacePaintSDKJavaJNI.ILoggingCallback_LogInfo(swigCPtr, this, message);
  }

  public void LogWarning(String message) {
    FacePaintSDKJavaJNI.ILoggingCallback_LogWarning(swigCPtr, this, message);
  }

  public void LogError(String message) {
    FacePaintSDKJavaJNI.ILoggingCallback_LogError(swigCPtr, this, message);
  }

  public ILoggingCallback() {
    // this(...) must create the native object and set swigCPtr before the connect call, which
    // receives that pointer and the owning flag, here true.
    this(FacePaintSDKJavaJNI.new_ILoggingCallback(), true);
    FacePaintSDKJavaJNI.ILoggingCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}

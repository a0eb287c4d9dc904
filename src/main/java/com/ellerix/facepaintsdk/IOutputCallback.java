/*
 * Java handle for a native output callback: it keeps the native pointer and whether this object
 * must free it, and its methods pass that pointer to FacePaintSDKJavaJNI.
 */
package com.ellerix.facepaintsdk;

/**
 * Output callback handed to IFacePaint.AddOutputCallback. The native object is linked back to
 * this Java object, so the native OnFrameAvailable reaches overrides in subclasses.
 */
public class IOutputCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IOutputCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IOutputCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only while this wrapper owns it, then zeroes the pointer, so a second
   * call or a later finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_IOutputCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is cleared first, so delete only drops the pointer and leaves the native object
   * alive.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    FacePaintSDKJavaJNI.IOutputCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    FacePaintSDKJavaJNI.IOutputCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnFrameAvailable() {
    FacePaintSDKJavaJNI.IOutputCallback_OnFrameAvailable(swigCPtr, this);
  }

  /**
   * Creates a native object owned by this wrapper, then connects it back to this instance.
   */
  public IOutputCallback() {
    this(FacePaintSDKJavaJNI.new_IOutputCallback(), true);
    FacePaintSDKJavaJNI.IOutputCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}

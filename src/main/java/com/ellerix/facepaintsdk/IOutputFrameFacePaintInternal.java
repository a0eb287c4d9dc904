/*
 * Extends the output frame with flags for whether detection, tracking and painting ran or
 * succeeded, plus a clone operation. It keeps its own native pointer while the base class holds
 * the upcast pointer for the inherited getters.
 */
package com.ellerix.facepaintsdk;

public class IOutputFrameFacePaintInternal extends IOutputFrameFacePaint {
  /**
   * Separate from the base class's private pointer; this one addresses the derived native type
   * used by the methods below.
   */
  private long swigCPtr;

  protected IOutputFrameFacePaintInternal(long cPtr, boolean cMemoryOwn) {
    // The upcast converts the derived pointer into the base type's address before the base
    // constructor stores it.
    super(FacePaintSDKJavaJNI.IOutputFrameFacePaintInternal_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IOutputFrameFacePaintInternal obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Frees through the derived native delete when owned, then clears swigCMemOwn so that
   * super.delete() only zeroes the base pointer and does not free a second time.
   */
  @Override
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_IOutputFrameFacePaintInternal(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public boolean FaceDetectRan() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaintInternal_FaceDetectRan(swigCPtr, this);
  }

  public boolean FaceDetectSucceeded() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaintInternal_FaceDetectSucceeded(swigCPtr, this);
  }

  public boolean TrackingSucceeded() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaintInternal_TrackingSucceeded(swigCPtr, this);
  }

  public boolean FacePaintRan() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaintInternal_FacePaintRan(swigCPtr, this);
  }

  /**
   * A 0 result yields null; otherwise the clone is wrapped non-owning, so that wrapper's delete()
   * does not free it.
   */
  public IOutputFrameFacePaintInternal Clone() {
    long cPtr = FacePaintSDKJavaJNI.IOutputFrameFacePaintInternal_Clone(swigCPtr, this);
    return (cPtr == 0) ? null : new IOutputFrameFacePaintInternal(cPtr, false);
  }

}

/*
 * Wraps a native input frame and exposes its source and background images as IImage wrappers, with
 * the same pointer ownership and delete() rules as IImage.
 */
package com.ellerix.facepaintsdk;

public class IInputFrameFacePaint {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IInputFrameFacePaint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IInputFrameFacePaint obj) {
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
        FacePaintSDKJavaJNI.delete_IInputFrameFacePaint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A 0 pointer yields null; otherwise the IImage is built non-owning, so deleting it never frees
   * the frame's native image.
   */
  public IImage SourceImage() {
    long cPtr = FacePaintSDKJavaJNI.IInputFrameFacePaint_SourceImage(swigCPtr, this);
    return (cPtr == 0) ? null : new IImage(cPtr, false);
  }

  public IImage BackgroundImage() {
    long cPtr = FacePaintSDKJavaJNI.IInputFrameFacePaint_BackgroundImage(swigCPtr, this);
    return (cPtr == 0) ? null : new IImage(cPtr, false);
  }

}

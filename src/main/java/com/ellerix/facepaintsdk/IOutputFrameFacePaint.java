/*
 * Wraps a native output frame holding the result of one processing step: a success flag, an image
 * number, a timestamp, a processing time, the source and background images, the painted image, a
 * point list and a face box. Each getter forwards to the JNI bridge. The object getters wrap the
 * returned pointer in a new non-owning wrapper on every call.
 */
package com.ellerix.facepaintsdk;

public class IOutputFrameFacePaint {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IOutputFrameFacePaint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IOutputFrameFacePaint obj) {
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
        FacePaintSDKJavaJNI.delete_IOutputFrameFacePaint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean FacePaintSucceeded() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaint_FacePaintSucceeded(swigCPtr, this);
  }

  public int GetImageNumber() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetImageNumber(swigCPtr, this);
  }

  public long GetTimeStamp() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetTimeStamp(swigCPtr, this);
  }

  public long GetProcessingTime() {
    return FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetProcessingTime(swigCPtr, this);
  }

  /**
   * Unlike in IInputFrameFacePaint, a 0 pointer is not turned into null here; the IImage is built
   * holding it. It is built with false, so its delete() never frees the frame's image.
   */
  public IImage GetSourceImage() {
    return new IImage(FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetSourceImage(swigCPtr, this), false);
  }

  public IImage GetSourceBackgroundImage() {
    return new IImage(FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetSourceBackgroundImage(swigCPtr, this), false);
  }

  public IImage GetFacePaintImage() {
    return new IImage(FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetFacePaintImage(swigCPtr, this), false);
  }

  /**
   * Each call makes a fresh non-owning IPointList; read GetCount on it before indexing points.
   */
  public IPointList GetPoints() {
    return new IPointList(FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetPoints(swigCPtr, this), false);
  }

  public IRect GetFaceBox() {
    return new IRect(FacePaintSDKJavaJNI.IOutputFrameFacePaint_GetFaceBox(swigCPtr, this), false);
  }

}

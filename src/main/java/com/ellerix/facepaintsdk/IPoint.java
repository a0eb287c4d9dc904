/*
 * Wraps a native named point with float coordinates, read either as a pair through two arrays or
 * one at a time with GetValueX and GetValueY, using the same ownership and delete() rules as
 * IImage.
 */
package com.ellerix.facepaintsdk;

public class IPoint {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IPoint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IPoint obj) {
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
        FacePaintSDKJavaJNI.delete_IPoint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String GetName() {
    return FacePaintSDKJavaJNI.IPoint_GetName(swigCPtr, this);
  }

  /**
   * Both arrays are passed straight to native code alongside the pointer.
   */
  public void GetValue(float[] x, float[] y) {
    FacePaintSDKJavaJNI.IPoint_GetValue(swigCPtr, this, x, y);
  }

  public float GetValueX() {
    return FacePaintSDKJavaJNI.IPoint_GetValueX(swigCPtr, this);
  }

  public float GetValueY() {
    return FacePaintSDKJavaJNI.IPoint_GetValueY(swigCPtr, this);
  }

}

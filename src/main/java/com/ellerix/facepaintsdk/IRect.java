/*
 * Wraps a native rectangle described by left, top, width and height floats, which can be set,
 * cleared and read back either together or one value at a time, with the same ownership and
 * delete() rules as IImage.
 */
package com.ellerix.facepaintsdk;

public class IRect {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IRect(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IRect obj) {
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
        FacePaintSDKJavaJNI.delete_IRect(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Arguments go in the order left, top, width, height, so a 100 by 50 box at (10, 20) is
   * SetValue(10, 20, 100, 50).
   */
  public void SetValue(float left, float top, float width, float height) {
    FacePaintSDKJavaJNI.IRect_SetValue(swigCPtr, this, left, top, width, height);
  }

  public void Clear() {
    FacePaintSDKJavaJNI.IRect_Clear(swigCPtr, this);
  }

  /**
   * The four arrays are passed to native code in the same left, top, width, height order as
   * SetValue.
   */
  public void GetValue(float[] left, float[] top, float[] width, float[] height) {
    FacePaintSDKJavaJNI.IRect_GetValue(swigCPtr, this, left, top, width, height);
  }

  public float GetValueLeft() {
    return FacePaintSDKJavaJNI.IRect_GetValueLeft(swigCPtr, this);
  }

  public float GetValueTop() {
    return FacePaintSDKJavaJNI.IRect_GetValueTop(swigCPtr, this);
  }

  public float GetValueWidth() {
    return FacePaintSDKJavaJNI.IRect_GetValueWidth(swigCPtr, this);
  }

  public float GetValueHeight() {
    return FacePaintSDKJavaJNI.IRect_GetValueHeight(swigCPtr, this);
  }

}

/*
 * Wraps a native list of points with a count and indexed access, handing out each point as a
 * non-owning IPoint.
 */
package com.ellerix.facepaintsdk;

public class IPointList {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected IPointList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IPointList obj) {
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
        FacePaintSDKJavaJNI.delete_IPointList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int GetCount() {
    return FacePaintSDKJavaJNI.IPointList_GetCount(swigCPtr, this);
  }

  /**
   * index goes to native code with no range check in Java, so compare it against GetCount first;
   * each call makes a new wrapper even for the same point.
   */
  public IPoint GetPoint(int index) {
    return new IPoint(FacePaintSDKJavaJNI.IPointList_GetPoint(swigCPtr, this, index), false);
  }

}

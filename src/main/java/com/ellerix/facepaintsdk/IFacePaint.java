/*
 * Wraps a native face-painting engine held as a raw address in swigCPtr, and forwards each public
 * call to a matching native method on FacePaintSDKJavaJNI, passing that address along with the
 * wrapper itself. The swigCMemOwn flag decides whether this wrapper frees the native engine;
 * delete does so at most once, and finalize calls delete as a fallback. Callbacks and frames cross
 * the boundary as their own wrappers, each turned into its native address through its getCPtr.
 * Frames come from CreateInputFrame and CreateOutputFrame, go to Process, ProcessAndWait or
 * GetLatestOutput, and are handed back through the matching Destroy method.
 */
package com.ellerix.facepaintsdk;

public class IFacePaint {
  /**
   * Native address of the engine; it becomes 0 once delete has run, and after that every forwarded
   * call passes 0.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native engine; a subclass's delete reads and clears it
   * too.
   */
  protected boolean swigCMemOwn;

  protected IFacePaint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IFacePaint obj) {
    // A null wrapper maps to address 0, so a native method given a null argument sees 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    // Runs when the collector reclaims the wrapper, so the native engine is freed even if delete
    // was never called.
    delete();
  }

  /**
   * Synchronized so that two calls cannot both reach the native free. Ownership is dropped before
   * the free, and the address is zeroed even for a wrapper that does not own the engine.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_IFacePaint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void AddLoggingCallback(ILoggingCallback value) {
    // Passes both the callback's native address and the callback object itself; a null callback
    // becomes address 0.
    FacePaintSDKJavaJNI.IFacePaint_AddLoggingCallback(swigCPtr, this, ILoggingCallback.getCPtr(value), value);
  }

  public void RemoveLoggingCallback(ILoggingCallback value) {
    FacePaintSDKJavaJNI.IFacePaint_RemoveLoggingCallback(swigCPtr, this, ILoggingCallback.getCPtr(value), value);
  }

  public void ClearLoggingCallbacks() {
    FacePaintSDKJavaJNI.IFacePaint_ClearLoggingCallbacks(swigCPtr, this);
  }

  public void AddOutputCallback(IOutputCallback value) {
    FacePaintSDKJavaJNI.IFacePaint_AddOutputCallback(swigCPtr, this, IOutputCallback.getCPtr(value), value);
  }

  public void RemoveOutputCallback(IOutputCallback value) {
    FacePaintSDKJavaJNI.IFacePaint_RemoveOutputCallback(swigCPtr, this, IOutputCallback.getCPtr(value), value);
  }

  public void ClearOutputCallbacks() {
    FacePaintSDKJavaJNI.IFacePaint_ClearOutputCallbacks(swigCPtr, this);
  }

  public void AddCalibrationCallback(ICalibrationCallback value) {
    FacePaintSDKJavaJNI.IFacePaint_AddCalibrationCallback(swigCPtr, this, ICalibrationCallback.getCPtr(value), value);
  }

  public void RemoveCalibrationCallback(ICalibrationCallback value) {
    FacePaintSDKJavaJNI.IFacePaint_RemoveCalibrationCallback(swigCPtr, this, ICalibrationCallback.getCPtr(value), value);
  }

  public void ClearCalibrationCallbacks() {
    FacePaintSDKJavaJNI.IFacePaint_ClearCalibrationCallbacks(swigCPtr, this);
  }

  public IInputFrameFacePaint CreateInputFrame() {
    long cPtr = FacePaintSDKJavaJNI.IFacePaint_CreateInputFrame(swigCPtr, this);
    // A 0 address from native becomes null. The wrapper is created without ownership, so the
    // native frame is handed back through DestroyInputFrame rather than through the wrapper's own
    // delete.
    return (cPtr == 0) ? null : new IInputFrameFacePaint(cPtr, false);
  }

  public void DestroyInputFrame(IInputFrameFacePaint inputFrame) {
    FacePaintSDKJavaJNI.IFacePaint_DestroyInputFrame(swigCPtr, this, IInputFrameFacePaint.getCPtr(inputFrame), inputFrame);
  }

  public IOutputFrameFacePaint CreateOutputFrame() {
    long cPtr = FacePaintSDKJavaJNI.IFacePaint_CreateOutputFrame(swigCPtr, this);
    // As in CreateInputFrame: null on a 0 address, and a non-owning wrapper that pairs with
    // DestroyOutputFrame.
    return (cPtr == 0) ? null : new IOutputFrameFacePaint(cPtr, false);
  }

  public void DestroyOutputFrame(IOutputFrameFacePaint outputFrame) {
    FacePaintSDKJavaJNI.IFacePaint_DestroyOutputFrame(swigCPtr, this, IOutputFrameFacePaint.getCPtr(outputFrame), outputFrame);
  }

  public void SetCurrentTrackingModel(String trackingModelFile) {
    FacePaintSDKJavaJNI.IFacePaint_SetCurrentTrackingModel(swigCPtr, this, trackingModelFile);
  }

  public String GetCurrentTrackingModel() {
    return FacePaintSDKJavaJNI.IFacePaint_GetCurrentTrackingModel(swigCPtr, this);
  }

  public void AddMask(String maskFilePath) {
    FacePaintSDKJavaJNI.IFacePaint_AddMask(swigCPtr, this, maskFilePath);
  }

  public void ClearMasks() {
    FacePaintSDKJavaJNI.IFacePaint_ClearMasks(swigCPtr, this);
  }

  public void SetFailureThreshold(float value) {
    FacePaintSDKJavaJNI.IFacePaint_SetFailureThreshold(swigCPtr, this, value);
  }

  public float GetFailureThreshold() {
    return FacePaintSDKJavaJNI.IFacePaint_GetFailureThreshold(swigCPtr, this);
  }

  public void SetOptimizeForLowPowerDevices(boolean optimize) {
    FacePaintSDKJavaJNI.IFacePaint_SetOptimizeForLowPowerDevices(swigCPtr, this, optimize);
  }

  public boolean Start() {
    return FacePaintSDKJavaJNI.IFacePaint_Start(swigCPtr, this);
  }

  public boolean Stop() {
    return FacePaintSDKJavaJNI.IFacePaint_Stop(swigCPtr, this);
  }

  public boolean ResetTracking() {
    return FacePaintSDKJavaJNI.IFacePaint_ResetTracking(swigCPtr, this);
  }

  public boolean Calibrate() {
    return FacePaintSDKJavaJNI.IFacePaint_Calibrate(swigCPtr, this);
  }

  public boolean IsCalibrating() {
    return FacePaintSDKJavaJNI.IFacePaint_IsCalibrating(swigCPtr, this);
  }

  public boolean IsCalibrated() {
    return FacePaintSDKJavaJNI.IFacePaint_IsCalibrated(swigCPtr, this);
  }

  public long Process(IInputFrameFacePaint inputFrame) {
    // Returns the native long result unchanged and takes only the input frame, while
    // ProcessAndWait and GetLatestOutput also take an output frame.
    return FacePaintSDKJavaJNI.IFacePaint_Process(swigCPtr, this, IInputFrameFacePaint.getCPtr(inputFrame), inputFrame);
  }

  public void ProcessAndWait(IInputFrameFacePaint inputFrame, IOutputFrameFacePaint outputFrame) {
    FacePaintSDKJavaJNI.IFacePaint_ProcessAndWait(swigCPtr, this, IInputFrameFacePaint.getCPtr(inputFrame), inputFrame, IOutputFrameFacePaint.getCPtr(outputFrame), outputFrame);
  }

  public void GetLatestOutput(IOutputFrameFacePaint outputFrame) {
    FacePaintSDKJavaJNI.IFacePaint_GetLatestOutput(swigCPtr, this, IOutputFrameFacePaint.getCPtr(outputFrame), outputFrame);
  }

  public double GetVideoFps() {
    return FacePaintSDKJavaJNI.IFacePaint_GetVideoFps(swigCPtr, this);
  }

  public double GetOutputFps() {
    return FacePaintSDKJavaJNI.IFacePaint_GetOutputFps(swigCPtr, this);
  }

  public String GetVersion() {
    return FacePaintSDKJavaJNI.IFacePaint_GetVersion(swigCPtr, this);
  }

}

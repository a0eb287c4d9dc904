/*
 * Extends the engine wrapper with more native controls: processing mode, per-stage rates and
 * switches, asset and look loading, image recording and nail settings. Each is forwarded to
 * FacePaintSDKJavaJNI with this subclass's own native address. One native object is held under two
 * addresses: this class's swigCPtr for the derived type, and the base's upcast address. Both share
 * the base's swigCMemOwn flag, so delete frees the object through the derived native call and
 * leaves the base only to zero its address. ProcessingMode maps Java constants to the integers
 * that native calls exchange.
 */
package com.ellerix.facepaintsdk;

public class IFacePaintInternal extends IFacePaint {
  /**
   * Derived-type address, kept apart from the base's private field of the same name, which holds
   * the upcast address.
   */
  private long swigCPtr;

  protected IFacePaintInternal(long cPtr, boolean cMemoryOwn) {
    // The upcast is computed before the base constructor runs, so inherited methods such as Start
    // or Process receive the address converted to the base type, which may differ from cPtr.
    super(FacePaintSDKJavaJNI.IFacePaintInternal_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IFacePaintInternal obj) {
    // Static, so it hides the base getCPtr rather than overriding it; the declared type at the
    // call site picks the version. Null gives 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Trace for an owning wrapper: swigCMemOwn is true, so it is set false and
   * delete_IFacePaintInternal frees the object. super.delete then sees swigCMemOwn false, skips
   * delete_IFacePaint and only zeroes the base address, so the object is freed once. A non-owning
   * wrapper just zeroes both addresses.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_IFacePaintInternal(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public boolean IsLicensed() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_IsLicensed(swigCPtr, this);
  }

  public ProcessingMode GetProcessingMode() {
    // Maps the native integer back through swigToEnum, which throws IllegalArgumentException for a
    // value that matches no constant.
    return ProcessingMode.swigToEnum(FacePaintSDKJavaJNI.IFacePaintInternal_GetProcessingMode(swigCPtr, this));
  }

  public void SetProcessingMode(ProcessingMode processingMode) {
    // Sends the constant's integer; a null argument throws NullPointerException before any native
    // call.
    FacePaintSDKJavaJNI.IFacePaintInternal_SetProcessingMode(swigCPtr, this, processingMode.swigValue());
  }

  public void SetTrackingQuality(int value) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetTrackingQuality(swigCPtr, this, value);
  }

  public int GetTrackingQuality() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetTrackingQuality(swigCPtr, this);
  }

  public void SetNumStarts(int value) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetNumStarts(swigCPtr, this, value);
  }

  public int GetNumStarts() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetNumStarts(swigCPtr, this);
  }

  public double GetFaceDetectionNodeFps() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetFaceDetectionNodeFps(swigCPtr, this);
  }

  public double GetImageConvNodeFps() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetImageConvNodeFps(swigCPtr, this);
  }

  public double GetIntegralImageNodeFps() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetIntegralImageNodeFps(swigCPtr, this);
  }

  public double GetTrackingNodeFps() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetTrackingNodeFps(swigCPtr, this);
  }

  public void SetFaceDetectionEnabled(boolean enabled) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetFaceDetectionEnabled(swigCPtr, this, enabled);
  }

  public void SetImageConvNodeEnabled(boolean enabled) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetImageConvNodeEnabled(swigCPtr, this, enabled);
  }

  public void SetIntegralImageNodeEnabled(boolean enabled) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetIntegralImageNodeEnabled(swigCPtr, this, enabled);
  }

  public void SetTrackingNodeEnabled(boolean enabled) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetTrackingNodeEnabled(swigCPtr, this, enabled);
  }

  public double GetPaintingNodeFps() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetPaintingNodeFps(swigCPtr, this);
  }

  public void SetPaintingNodeEnabled(boolean enabled) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetPaintingNodeEnabled(swigCPtr, this, enabled);
  }

  public void AddMask(String name, String path) {
    // Adds a name to the inherited one-argument AddMask, which still goes through the base
    // address.
    FacePaintSDKJavaJNI.IFacePaintInternal_AddMask(swigCPtr, this, name, path);
  }

  public boolean GetPaintHalf() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetPaintHalf(swigCPtr, this);
  }

  public void SetPaintHalf(boolean paintHalf) {
    FacePaintSDKJavaJNI.IFacePaintInternal_SetPaintHalf(swigCPtr, this, paintHalf);
  }

  public double GetMakeupNodeFps() {
    return FacePaintSDKJavaJNI.IFacePaintInternal_GetMakeupNodeFps(swigCPtr, this);
  }

  public boolean AddProductDefinitions(String jsonString) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_AddProductDefinitions(swigCPtr, this, jsonString);
  }

  public boolean AddRegionAssets(String makeupRegionFolder) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_AddRegionAssets(swigCPtr, this, makeupRegionFolder);
  }

  public boolean AddDeviceProfile(String deviceProfileFolder) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_AddDeviceProfile(swigCPtr, this, deviceProfileFolder);
  }

  public boolean AddTextureAssets(String makeupTextureFolder) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_AddTextureAssets(swigCPtr, this, makeupTextureFolder);
  }

  public boolean ApplyLookToModel(String jsonString) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_ApplyLookToModel(swigCPtr, this, jsonString);
  }

  public void PurgeTextureCache() {
    FacePaintSDKJavaJNI.IFacePaintInternal_PurgeTextureCache(swigCPtr, this);
  }

  public void StartRecordingInputImages(String recordingDirectory) {
    FacePaintSDKJavaJNI.IFacePaintInternal_StartRecordingInputImages(swigCPtr, this, recordingDirectory);
  }

  public void StopRecordingInputImages() {
    FacePaintSDKJavaJNI.IFacePaintInternal_StopRecordingInputImages(swigCPtr, this);
  }

  public void StartRecordingOutputImages(String recordingDirectory) {
    FacePaintSDKJavaJNI.IFacePaintInternal_StartRecordingOutputImages(swigCPtr, this, recordingDirectory);
  }

  public void StopRecordingOutputImages() {
    FacePaintSDKJavaJNI.IFacePaintInternal_StopRecordingOutputImages(swigCPtr, this);
  }

  public boolean Nails_ApplyLook(String jsonString) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_Nails_ApplyLook(swigCPtr, this, jsonString);
  }

  public boolean Nails_UpdateProductDefinitions(String jsonString) {
    return FacePaintSDKJavaJNI.IFacePaintInternal_Nails_UpdateProductDefinitions(swigCPtr, this, jsonString);
  }

  public void Nails_SetAssetDir(String assetDir) {
    FacePaintSDKJavaJNI.IFacePaintInternal_Nails_SetAssetDir(swigCPtr, this, assetDir);
  }

  public final static class ProcessingMode {
    public final static ProcessingMode RealTime = new ProcessingMode("RealTime");
    public final static ProcessingMode Offline = new ProcessingMode("Offline");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static ProcessingMode swigToEnum(int swigValue) {
      // Fast path: when the value is a valid index and the constant stored there carries that
      // value, it is returned directly; for example, 1 gives swigValues[1], Offline. Otherwise a
      // linear scan looks for a match, and a value with no match, such as 5, reaches the
      // exception.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + ProcessingMode.class + " with value " + swigValue);
    }

    private ProcessingMode(String swigName) {
      this.swigName = swigName;
      // Numbers constants in declaration order from swigNext, so RealTime gets 0 and Offline gets
      // 1.
      this.swigValue = swigNext++;
    }

    private ProcessingMode(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private ProcessingMode(String swigName, ProcessingMode swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Lists the constants in value order, so the index lookup in swigToEnum succeeds.
     */
    private static ProcessingMode[] swigValues = { RealTime, Offline };
    /**
     * Static initializers run in text order, so RealTime and Offline are built while swigNext
     * still holds its default 0. This line then resets it to 0 after both values are fixed.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}

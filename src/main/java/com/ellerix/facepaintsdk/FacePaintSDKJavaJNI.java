/*
 * Declares the native entry points that link the Java wrapper classes to a native face-painting
 * library, plus static methods that the native side calls to reach Java callback objects. Each
 * instance-style binding takes the object's native address as a long, followed by the Java wrapper
 * itself. Because the wrapper is passed as a JNI argument, it stays reachable for the length of
 * the call. Bindings that return long hand back native addresses, which the wrappers hold and pass
 * back in later calls. Callback objects travel both ways: Java registers them through the
 * Add/Remove calls, and native code invokes them through the SwigDirector_ methods at the end.
 */
package com.ellerix.facepaintsdk;

/**
 * Every member is static, so callers use the bindings without creating an instance.
 */
public class FacePaintSDKJavaJNI {
  /**
   * Returns the address of a new native object as a long; it stays valid until it is passed to a
   * matching release call such as DestroyFacePaint.
   */
  public final static native long CreateFacePaint(String jarg1);
  public final static native long CreateFacePaintInternal(String jarg1);
  /**
   * Takes both the address and the wrapper, unlike delete_IFacePaint, which takes only an address;
   * the two are separate release paths.
   */
  public final static native void DestroyFacePaint(long jarg1, IFacePaint jarg1_);
  public final static native void delete_IFacePaintInternal(long jarg1);
  /**
   * Each Add* call passes one string to the native object and returns the boolean result the
   * native side reports.
   */
  public final static native boolean IFacePaintInternal_AddDeviceProfile(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native boolean IFacePaintInternal_AddProductDefinitions(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native boolean IFacePaintInternal_AddRegionAssets(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native boolean IFacePaintInternal_AddTextureAssets(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  /**
   * Unlike IFacePaint_AddMask, which takes one string, this variant takes two and returns nothing,
   * so failures are not reported through a result.
   */
  public final static native void IFacePaintInternal_AddMask(long jarg1, IFacePaintInternal jarg1_, String jarg2, String jarg3);
  public final static native boolean IFacePaintInternal_ApplyLookToModel(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native boolean IFacePaintInternal_Nails_ApplyLook(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native boolean IFacePaintInternal_Nails_UpdateProductDefinitions(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native void IFacePaintInternal_Nails_SetAssetDir(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  /**
   * The per-node Get*Fps calls each return a double measured natively; none of them changes state.
   */
  public final static native double IFacePaintInternal_GetFaceDetectionNodeFps(long jarg1, IFacePaintInternal jarg1_);
  public final static native double IFacePaintInternal_GetIntegralImageNodeFps(long jarg1, IFacePaintInternal jarg1_);
  public final static native double IFacePaintInternal_GetImageConvNodeFps(long jarg1, IFacePaintInternal jarg1_);
  public final static native double IFacePaintInternal_GetTrackingNodeFps(long jarg1, IFacePaintInternal jarg1_);
  public final static native double IFacePaintInternal_GetPaintingNodeFps(long jarg1, IFacePaintInternal jarg1_);
  public final static native double IFacePaintInternal_GetMakeupNodeFps(long jarg1, IFacePaintInternal jarg1_);
  /**
   * The enable switches here cover five nodes, while the Fps getters above cover six; the makeup
   * node has a getter but no switch.
   */
  public final static native void IFacePaintInternal_SetFaceDetectionEnabled(long jarg1, IFacePaintInternal jarg1_, boolean jarg2);
  public final static native void IFacePaintInternal_SetIntegralImageNodeEnabled(long jarg1, IFacePaintInternal jarg1_, boolean jarg2);
  public final static native void IFacePaintInternal_SetImageConvNodeEnabled(long jarg1, IFacePaintInternal jarg1_, boolean jarg2);
  public final static native void IFacePaintInternal_SetTrackingNodeEnabled(long jarg1, IFacePaintInternal jarg1_, boolean jarg2);
  public final static native void IFacePaintInternal_SetPaintingNodeEnabled(long jarg1, IFacePaintInternal jarg1_, boolean jarg2);
  /**
   * NumStarts, PaintHalf, ProcessingMode and TrackingQuality are get/set pairs that pass plain
   * ints or booleans straight through, without any range check on the Java side.
   */
  public final static native int IFacePaintInternal_GetNumStarts(long jarg1, IFacePaintInternal jarg1_);
  public final static native void IFacePaintInternal_SetNumStarts(long jarg1, IFacePaintInternal jarg1_, int jarg2);
  public final static native boolean IFacePaintInternal_GetPaintHalf(long jarg1, IFacePaintInternal jarg1_);
  public final static native void IFacePaintInternal_SetPaintHalf(long jarg1, IFacePaintInternal jarg1_, boolean jarg2);
  public final static native void IFacePaintInternal_SetProcessingMode(long jarg1, IFacePaintInternal jarg1_, int jarg2);
  public final static native int IFacePaintInternal_GetProcessingMode(long jarg1, IFacePaintInternal jarg1_);
  public final static native boolean IFacePaintInternal_IsLicensed(long jarg1, IFacePaintInternal jarg1_);
  public final static native void IFacePaintInternal_PurgeTextureCache(long jarg1, IFacePaintInternal jarg1_);
  /**
   * Input and output recording each have their own start call, which takes a string, and their own
   * stop call; each start should be matched by the stop of the same kind.
   */
  public final static native void IFacePaintInternal_StartRecordingInputImages(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native void IFacePaintInternal_StopRecordingInputImages(long jarg1, IFacePaintInternal jarg1_);
  public final static native void IFacePaintInternal_StartRecordingOutputImages(long jarg1, IFacePaintInternal jarg1_, String jarg2);
  public final static native void IFacePaintInternal_StopRecordingOutputImages(long jarg1, IFacePaintInternal jarg1_);
  public final static native void IFacePaintInternal_SetTrackingQuality(long jarg1, IFacePaintInternal jarg1_, int jarg2);
  public final static native int IFacePaintInternal_GetTrackingQuality(long jarg1, IFacePaintInternal jarg1_);
  /**
   * Converts an address typed as the internal interface into the address of its base interface;
   * under C++ multiple inheritance the two can differ, so wrappers must use this result instead of
   * reusing the original long.
   */
  public final static native long IFacePaintInternal_SWIGUpcast(long jarg1);
  public final static native void delete_IFacePaint(long jarg1);
  public final static native void IFacePaint_AddMask(long jarg1, IFacePaint jarg1_, String jarg2);
  public final static native void IFacePaint_ClearMasks(long jarg1, IFacePaint jarg1_);
  /**
   * Callbacks are passed as their native address plus the Java object; the same pair must be given
   * to RemoveCalibrationCallback for the native side to match the entry.
   */
  public final static native void IFacePaint_AddCalibrationCallback(long jarg1, IFacePaint jarg1_, long jarg2, ICalibrationCallback jarg2_);
  public final static native void IFacePaint_ClearCalibrationCallbacks(long jarg1, IFacePaint jarg1_);
  public final static native void IFacePaint_RemoveCalibrationCallback(long jarg1, IFacePaint jarg1_, long jarg2, ICalibrationCallback jarg2_);
  public final static native boolean IFacePaint_Calibrate(long jarg1, IFacePaint jarg1_);
  public final static native boolean IFacePaint_ResetTracking(long jarg1, IFacePaint jarg1_);
  /**
   * Process returns an address, while ProcessAndWait writes into an output frame the caller
   * supplies and returns nothing.
   */
  public final static native long IFacePaint_Process(long jarg1, IFacePaint jarg1_, long jarg2, IInputFrameFacePaint jarg2_);
  public final static native void IFacePaint_ProcessAndWait(long jarg1, IFacePaint jarg1_, long jarg2, IInputFrameFacePaint jarg2_, long jarg3, IOutputFrameFacePaint jarg3_);
  /**
   * Input and output frames come from the face-paint object and have their own Destroy calls on
   * that same object, which take both the object and the frame.
   */
  public final static native long IFacePaint_CreateInputFrame(long jarg1, IFacePaint jarg1_);
  public final static native void IFacePaint_DestroyInputFrame(long jarg1, IFacePaint jarg1_, long jarg2, IInputFrameFacePaint jarg2_);
  public final static native long IFacePaint_CreateOutputFrame(long jarg1, IFacePaint jarg1_);
  public final static native void IFacePaint_DestroyOutputFrame(long jarg1, IFacePaint jarg1_, long jarg2, IOutputFrameFacePaint jarg2_);
  /**
   * Fills a caller-supplied output frame instead of returning one, so the caller owns the frame's
   * lifetime.
   */
  public final static native void IFacePaint_GetLatestOutput(long jarg1, IFacePaint jarg1_, long jarg2, IOutputFrameFacePaint jarg2_);
  public final static native void IFacePaint_AddOutputCallback(long jarg1, IFacePaint jarg1_, long jarg2, IOutputCallback jarg2_);
  public final static native void IFacePaint_RemoveOutputCallback(long jarg1, IFacePaint jarg1_, long jarg2, IOutputCallback jarg2_);
  public final static native void IFacePaint_ClearOutputCallbacks(long jarg1, IFacePaint jarg1_);
  public final static native void IFacePaint_AddLoggingCallback(long jarg1, IFacePaint jarg1_, long jarg2, ILoggingCallback jarg2_);
  public final static native void IFacePaint_RemoveLoggingCallback(long jarg1, IFacePaint jarg1_, long jarg2, ILoggingCallback jarg2_);
  public final static native void IFacePaint_ClearLoggingCallbacks(long jarg1, IFacePaint jarg1_);
  public final static native boolean IFacePaint_Start(long jarg1, IFacePaint jarg1_);
  public final static native boolean IFacePaint_Stop(long jarg1, IFacePaint jarg1_);
  public final static native boolean IFacePaint_IsCalibrated(long jarg1, IFacePaint jarg1_);
  public final static native boolean IFacePaint_IsCalibrating(long jarg1, IFacePaint jarg1_);
  public final static native String IFacePaint_GetVersion(long jarg1, IFacePaint jarg1_);
  public final static native double IFacePaint_GetVideoFps(long jarg1, IFacePaint jarg1_);
  public final static native double IFacePaint_GetOutputFps(long jarg1, IFacePaint jarg1_);
  public final static native float IFacePaint_GetFailureThreshold(long jarg1, IFacePaint jarg1_);
  /**
   * The failure threshold is a float round-tripped through this setter and GetFailureThreshold.
   */
  public final static native void IFacePaint_SetFailureThreshold(long jarg1, IFacePaint jarg1_, float jarg2);
  public final static native void IFacePaint_SetCurrentTrackingModel(long jarg1, IFacePaint jarg1_, String jarg2);
  public final static native String IFacePaint_GetCurrentTrackingModel(long jarg1, IFacePaint jarg1_);
  public final static native void IFacePaint_SetOptimizeForLowPowerDevices(long jarg1, IFacePaint jarg1_, boolean jarg2);
  public final static native void delete_IPoint(long jarg1);
  public final static native String IPoint_GetName(long jarg1, IPoint jarg1_);
  /**
   * Uses float arrays as out-parameters because Java cannot pass primitives by reference;
   * GetValueX and GetValueY return the same coordinates one at a time.
   */
  public final static native void IPoint_GetValue(long jarg1, IPoint jarg1_, float[] jarg2, float[] jarg3);
  public final static native float IPoint_GetValueX(long jarg1, IPoint jarg1_);
  public final static native float IPoint_GetValueY(long jarg1, IPoint jarg1_);
  public final static native void delete_IPointList(long jarg1);
  public final static native int IPointList_GetCount(long jarg1, IPointList jarg1_);
  /**
   * Takes an int index and returns the address of a point; GetCount gives the number of points the
   * list holds.
   */
  public final static native long IPointList_GetPoint(long jarg1, IPointList jarg1_, int jarg2);
  public final static native void delete_IRect(long jarg1);
  public final static native void IRect_Clear(long jarg1, IRect jarg1_);
  /**
   * Takes four floats in the same order that GetValue's four out-arrays and the Left, Top, Width
   * and Height getters report them.
   */
  public final static native void IRect_SetValue(long jarg1, IRect jarg1_, float jarg2, float jarg3, float jarg4, float jarg5);
  public final static native void IRect_GetValue(long jarg1, IRect jarg1_, float[] jarg2, float[] jarg3, float[] jarg4, float[] jarg5);
  public final static native float IRect_GetValueLeft(long jarg1, IRect jarg1_);
  public final static native float IRect_GetValueTop(long jarg1, IRect jarg1_);
  public final static native float IRect_GetValueWidth(long jarg1, IRect jarg1_);
  public final static native float IRect_GetValueHeight(long jarg1, IRect jarg1_);
  public final static native void delete_IImage(long jarg1);
  public final static native void IImage_SetModifiability(long jarg1, IImage jarg1_, int jarg2);
  public final static native int IImage_GetModifiability(long jarg1, IImage jarg1_);
  public final static native void IImage_Clear(long jarg1, IImage jarg1_);
  /**
   * Rotation and color conversion take an int code; CanConvertColor takes the same kind of code
   * and can be checked before ConvertColor is called.
   */
  public final static native void IImage_RotateImage(long jarg1, IImage jarg1_, int jarg2);
  public final static native void IImage_ConvertColor(long jarg1, IImage jarg1_, int jarg2);
  /**
   * Loads from a Java byte array plus four int parameters and returns a boolean result;
   * SetFromImageBuffer takes only the array and one int.
   */
  public final static native boolean IImage_SetFromRawBuffer(long jarg1, IImage jarg1_, byte[] jarg2, int jarg3, int jarg4, int jarg5, int jarg6);
  public final static native boolean IImage_SetFromImageFile(long jarg1, IImage jarg1_, String jarg2);
  public final static native boolean IImage_SetFromImageBuffer(long jarg1, IImage jarg1_, byte[] jarg2, int jarg3);
  /**
   * Copies pixel data into a caller-provided array, whereas GetBuffer returns a native address
   * instead.
   */
  public final static native void IImage_GetBufferCopy(long jarg1, IImage jarg1_, byte[] jarg2);
  public final static native boolean IImage_IsEmpty(long jarg1, IImage jarg1_);
  public final static native long IImage_GetBuffer(long jarg1, IImage jarg1_);
  public final static native int IImage_GetLength(long jarg1, IImage jarg1_);
  public final static native int IImage_GetFormat(long jarg1, IImage jarg1_);
  public final static native int IImage_GetWidth(long jarg1, IImage jarg1_);
  public final static native int IImage_GetHeight(long jarg1, IImage jarg1_);
  public final static native int IImage_GetOrigin(long jarg1, IImage jarg1_);
  public final static native boolean IImage_CanConvertColor(long jarg1, IImage jarg1_, int jarg2);
  public final static native void delete_IInputFrameFacePaint(long jarg1);
  public final static native long IInputFrameFacePaint_SourceImage(long jarg1, IInputFrameFacePaint jarg1_);
  public final static native long IInputFrameFacePaint_BackgroundImage(long jarg1, IInputFrameFacePaint jarg1_);
  public final static native void delete_IOutputFrameFacePaintInternal(long jarg1);
  public final static native boolean IOutputFrameFacePaintInternal_FaceDetectSucceeded(long jarg1, IOutputFrameFacePaintInternal jarg1_);
  public final static native boolean IOutputFrameFacePaintInternal_FaceDetectRan(long jarg1, IOutputFrameFacePaintInternal jarg1_);
  public final static native boolean IOutputFrameFacePaintInternal_TrackingSucceeded(long jarg1, IOutputFrameFacePaintInternal jarg1_);
  public final static native boolean IOutputFrameFacePaintInternal_FacePaintRan(long jarg1, IOutputFrameFacePaintInternal jarg1_);
  /**
   * Clone returns the address of a new native frame, which is distinct from the one passed in.
   */
  public final static native long IOutputFrameFacePaintInternal_Clone(long jarg1, IOutputFrameFacePaintInternal jarg1_);
  /**
   * Converts an internal output-frame address into its base output-frame address, in the same way
   * as IFacePaintInternal_SWIGUpcast.
   */
  public final static native long IOutputFrameFacePaintInternal_SWIGUpcast(long jarg1);
  public final static native void delete_IOutputFrameFacePaint(long jarg1);
  public final static native boolean IOutputFrameFacePaint_FacePaintSucceeded(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native int IOutputFrameFacePaint_GetImageNumber(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetTimeStamp(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetProcessingTime(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetFaceBox(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetPoints(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetFacePaintImage(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetSourceImage(long jarg1, IOutputFrameFacePaint jarg1_);
  public final static native long IOutputFrameFacePaint_GetSourceBackgroundImage(long jarg1, IOutputFrameFacePaint jarg1_);
  /**
   * Allocates the native half of a Java-extensible callback; the Java constructor calls this and
   * then director_connect.
   */
  public final static native long new_ICalibrationCallback();
  public final static native void delete_ICalibrationCallback(long jarg1);
  /**
   * Records which side owns the native object; the Java swigReleaseOwnership and swigTakeOwnership
   * methods call it with false and true.
   */
  public final static native void ICalibrationCallback_change_ownership(ICalibrationCallback jarg1, long jarg2, boolean jarg3);
  /**
   * Links the native object to this Java instance so native calls to the callback methods can be
   * routed back into Java.
   */
  public final static native void ICalibrationCallback_director_connect(ICalibrationCallback jarg1, long jarg2, boolean jarg3, boolean jarg4);
  /**
   * Runs the native implementation of the callback method; the Java methods call it when a
   * subclass does not override them.
   */
  public final static native void ICalibrationCallback_OnCalibrationReset(long jarg1, ICalibrationCallback jarg1_);
  public final static native void ICalibrationCallback_OnCalibrationStarted(long jarg1, ICalibrationCallback jarg1_);
  public final static native void ICalibrationCallback_OnCalibrationFinished(long jarg1, ICalibrationCallback jarg1_);
  public final static native long new_ILoggingCallback();
  public final static native void delete_ILoggingCallback(long jarg1);
  public final static native void ILoggingCallback_change_ownership(ILoggingCallback jarg1, long jarg2, boolean jarg3);
  public final static native void ILoggingCallback_director_connect(ILoggingCallback jarg1, long jarg2, boolean jarg3, boolean jarg4);
  public final static native void ILoggingCallback_LogInfo(long jarg1, ILoggingCallback jarg1_, String jarg2);
  public final static native void ILoggingCallback_LogWarning(long jarg1, ILoggingCallback jarg1_, String jarg2);
  public final static native void ILoggingCallback_LogError(long jarg1, ILoggingCallback jarg1_, String jarg2);
  public final static native long new_IOutputCallback();
  public final static native void delete_IOutputCallback(long jarg1);
  public final static native void IOutputCallback_change_ownership(IOutputCallback jarg1, long jarg2, boolean jarg3);
  public final static native void IOutputCallback_director_connect(IOutputCallback jarg1, long jarg2, boolean jarg3, boolean jarg4);
  public final static native void IOutputCallback_OnFrameAvailable(long jarg1, IOutputCallback jarg1_);
  /**
   * Private, and called only from the static initializer below.
   */
  private final static native void swig_module_init();
  static {
    // Runs once at class initialization, which the JVM completes before any of the static
    // SwigDirector_ methods below can execute.
    swig_module_init();
  }
  /**
   * Entry point for native code: the call goes through self, so a Java subclass override runs; if
   * there is none, the base method forwards back to ICalibrationCallback_OnCalibrationReset.
   */
  public static void SwigDirector_ICalibrationCallback_OnCalibrationReset(ICalibrationCallback self) {
    self.OnCalibrationReset();
  }

  /**
   * Same dispatch path as the reset callback, for the start of calibration.
   */
  public static void SwigDirector_ICalibrationCallback_OnCalibrationStarted(ICalibrationCallback self) {
    self.OnCalibrationStarted();
  }

  /**
   * Same dispatch path, for the end of calibration.
   */
  public static void SwigDirector_ICalibrationCallback_OnCalibrationFinished(ICalibrationCallback self) {
    self.OnCalibrationFinished();
  }

  /**
   * Forwards the native message string unchanged to the Java logger; LogWarning and LogError
   * follow the same pattern.
   */
  public static void SwigDirector_ILoggingCallback_LogInfo(ILoggingCallback self, String message) {
    self.LogInfo(message);
  }

  public static void SwigDirector_ILoggingCallback_LogWarning(ILoggingCallback self, String message) {
    self.LogWarning(message);
  }

  public static void SwigDirector_ILoggingCallback_LogError(ILoggingCallback self, String message) {
    self.LogError(message);
  }

  /**
   * Takes no frame argument, so the notification carries no frame data with it.
   */
  public static void SwigDirector_IOutputCallback_OnFrameAvailable(IOutputCallback self) {
    self.OnFrameAvailable();
  }

}

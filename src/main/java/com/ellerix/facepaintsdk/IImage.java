/*
 * Wraps a native image handle held as a long pointer and forwards each operation to a static JNI
 * bridge method, passing the pointer together with this object. Images can be loaded from a file,
 * an encoded byte buffer or raw pixels, then queried, rotated, color-converted and copied out.
 * Four nested enum-like classes map Java constants to the int codes that cross the native
 * boundary: swigValue() converts going out and swigToEnum() converts coming back. swigCMemOwn
 * decides whether delete(), called explicitly or from finalize(), frees the native image or only
 * forgets the pointer.
 */
package com.ellerix.facepaintsdk;

public class IImage {
  /**
   * Native address; it is 0 after delete(), and any later call then passes 0 to native code.
   */
  private long swigCPtr;
  /**
   * When true, delete() frees the native image; wrappers handed out by other objects are built
   * with false.
   */
  protected boolean swigCMemOwn;

  protected IImage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Null maps to 0, so callers can pass an absent image to native code without a separate check.
   */
  protected static long getCPtr(IImage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the garbage collector reclaims the wrapper, so an owned native image is
   * released even without an explicit call.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: ownership is cleared before the native free and the pointer is
   * zeroed after it, so a second call, or finalize() after an explicit delete(), finds 0 and does
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FacePaintSDKJavaJNI.delete_IImage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Enum-like class of pixel formats whose codes follow declaration order from 0, so BGRX8888 is
   * 0, Intensity8 is 4 and FormatCount is 13.
   */
  public final static class Format {
    public final static Format BGRX8888 = new Format("BGRX8888");
    public final static Format RGBX8888 = new Format("RGBX8888");
    public final static Format BGR888 = new Format("BGR888");
    public final static Format RGB888 = new Format("RGB888");
    public final static Format Intensity8 = new Format("Intensity8");
    public final static Format Intensity16 = new Format("Intensity16");
    public final static Format YUV_UYVY = new Format("YUV_UYVY");
    public final static Format YUV_YUY2 = new Format("YUV_YUY2");
    public final static Format YUV_YVYU = new Format("YUV_YVYU");
    public final static Format YUV_NV12 = new Format("YUV_NV12");
    public final static Format YUV_NV21 = new Format("YUV_NV21");
    public final static Format YUV_YV12 = new Format("YUV_YV12");
    public final static Format YUV_IYUV = new Format("YUV_IYUV");
    public final static Format FormatCount = new Format("FormatCount");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * The fast path indexes the array directly when the code equals its position, e.g. 4 returns
     * swigValues[4], Intensity8. Otherwise every entry is scanned, and a code such as 14 or -1
     * matches none and throws IllegalArgumentException.
     */
    public static Format swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Format.class + " with value " + swigValue);
    }

    /**
     * Takes the next code from the shared counter. The constants are built in declaration order
     * before swigNext's own initializer runs, so the counter goes from 0 to 13 here and is then
     * reset to 0.
     */
    private Format(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private Format(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Format(String swigName, Format swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Array order must match code order for the fast path in swigToEnum to hit, so a new constant
     * needs adding here in the same position.
     */
    private static Format[] swigValues = { BGRX8888, RGBX8888, BGR888, RGB888, Intensity8, Intensity16, YUV_UYVY, YUV_YUY2, YUV_YVYU, YUV_NV12, YUV_NV21, YUV_YV12, YUV_IYUV, FormatCount };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Rotation codes run from 0 to 3 in the order NoRotation, Rotate90, Rotate180, Rotate270, and
   * are built and looked up the same way as Format.
   */
  public final static class ImageRotation {
    public final static ImageRotation NoRotation = new ImageRotation("NoRotation");
    public final static ImageRotation Rotate90 = new ImageRotation("Rotate90");
    public final static ImageRotation Rotate180 = new ImageRotation("Rotate180");
    public final static ImageRotation Rotate270 = new ImageRotation("Rotate270");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static ImageRotation swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + ImageRotation.class + " with value " + swigValue);
    }

    private ImageRotation(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private ImageRotation(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private ImageRotation(String swigName, ImageRotation swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static ImageRotation[] swigValues = { NoRotation, Rotate90, Rotate180, Rotate270 };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * The result is the native success flag; the path string is passed through unchanged.
   */
  public boolean SetFromImageFile(String imageFileFullPath) {
    return FacePaintSDKJavaJNI.IImage_SetFromImageFile(swigCPtr, this, imageFileFullPath);
  }

  /**
   * imageLength travels alongside the array rather than being taken from imageByteBuffer.length.
   */
  public boolean SetFromImageBuffer(byte[] imageByteBuffer, int imageLength) {
    return FacePaintSDKJavaJNI.IImage_SetFromImageBuffer(swigCPtr, this, imageByteBuffer, imageLength);
  }

  /**
   * format and origin are reduced to their int codes before the call, so a null for either throws
   * NullPointerException in Java before native code runs; for example, RGB888 with TopLeft sends 3
   * and 0.
   */
  public boolean SetFromRawBuffer(byte[] rawImageData, IImage.Format format, int width, int height, IImage.Origin origin) {
    return FacePaintSDKJavaJNI.IImage_SetFromRawBuffer(swigCPtr, this, rawImageData, format.swigValue(), width, height, origin.swigValue());
  }

  public void Clear() {
    FacePaintSDKJavaJNI.IImage_Clear(swigCPtr, this);
  }

  public int GetLength() {
    return FacePaintSDKJavaJNI.IImage_GetLength(swigCPtr, this);
  }

  /**
   * Maps the native code back to a constant; a code outside 0 to 13 makes swigToEnum throw
   * IllegalArgumentException.
   */
  public IImage.Format GetFormat() {
    return IImage.Format.swigToEnum(FacePaintSDKJavaJNI.IImage_GetFormat(swigCPtr, this));
  }

  public int GetWidth() {
    return FacePaintSDKJavaJNI.IImage_GetWidth(swigCPtr, this);
  }

  public int GetHeight() {
    return FacePaintSDKJavaJNI.IImage_GetHeight(swigCPtr, this);
  }

  public IImage.Origin GetOrigin() {
    return IImage.Origin.swigToEnum(FacePaintSDKJavaJNI.IImage_GetOrigin(swigCPtr, this));
  }

  // Returns the address of the native pixel buffer.
  public long GetBuffer() {
	return FacePaintSDKJavaJNI.IImage_GetBuffer(swigCPtr, this);
  }

  /**
   * The caller supplies the destination array, which is handed to native code as is.
   */
  public void GetBufferCopy(byte[] imageBuffer) {
    FacePaintSDKJavaJNI.IImage_GetBufferCopy(swigCPtr, this, imageBuffer);
  }

  public boolean IsEmpty() {
    return FacePaintSDKJavaJNI.IImage_IsEmpty(swigCPtr, this);
  }

  /**
   * Two codes: ReadOnly is 0 and ReadWrite is 1, sent by SetModifiability and mapped back by
   * GetModifiability.
   */
  public final static class Modifiability {
    public final static Modifiability ReadOnly = new Modifiability("ReadOnly");
    public final static Modifiability ReadWrite = new Modifiability("ReadWrite");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Modifiability swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Modifiability.class + " with value " + swigValue);
    }

    private Modifiability(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private Modifiability(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Modifiability(String swigName, Modifiability swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static Modifiability[] swigValues = { ReadOnly, ReadWrite };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  public void SetModifiability(IImage.Modifiability modifiability) {
    FacePaintSDKJavaJNI.IImage_SetModifiability(swigCPtr, this, modifiability.swigValue());
  }

  public IImage.Modifiability GetModifiability() {
    return IImage.Modifiability.swigToEnum(FacePaintSDKJavaJNI.IImage_GetModifiability(swigCPtr, this));
  }

  /**
   * TopLeft is 0 and BottomLeft is 1; SetFromRawBuffer sends these codes and GetOrigin maps them
   * back, throwing for any other value.
   */
  public final static class Origin {
    public final static Origin TopLeft = new Origin("TopLeft");
    public final static Origin BottomLeft = new Origin("BottomLeft");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Origin swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Origin.class + " with value " + swigValue);
    }

    private Origin(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private Origin(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Origin(String swigName, Origin swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static Origin[] swigValues = { TopLeft, BottomLeft };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  public void RotateImage(IImage.ImageRotation rotation) {
    FacePaintSDKJavaJNI.IImage_RotateImage(swigCPtr, this, rotation.swigValue());
  }

  /**
   * Lets a caller check a target format before ConvertColor, which returns nothing that would
   * signal failure.
   */
  public boolean CanConvertColor(IImage.Format target) {
    return FacePaintSDKJavaJNI.IImage_CanConvertColor(swigCPtr, this, target.swigValue());
  }

  public void ConvertColor(IImage.Format outputFormat) {
    FacePaintSDKJavaJNI.IImage_ConvertColor(swigCPtr, this, outputFormat.swigValue());
  }

}

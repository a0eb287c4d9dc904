package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * This class provides a set of commonly used static functions to process an
 * image. The image buffers used here are from the device camera and are
 * in YUV format
 *
 */
public class ImageUtils {
    /**
     * These natives return nothing, so the only result Java sees is what they leave in inBuffer;
     * width and height describe that array.
     */
    private static final native void rotateYUVBuffer2ReversePortraitNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void rotateYUVBuffer2PortraitNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void rotateYUVBuffer2ReverseLandscapeNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void rotateYUVBuffer2ReversePortraitFlipHorizontalNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void rotateYUVBuffer2PortraitFlipHorizontalNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void rotateYUVBuffer2ReverseLandscapeFlipHorizontalNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void flipYUVBufferHorizontalNative(byte[] inBuffer,
            int width,
            int height);

    private static final native void facePaintImageBuffer2BitmapNative(long buffer,
            Bitmap image);

    private static final native void addWatermarkNative(Bitmap image,
            Bitmap watermark);

    private static final native void copyBitmapContentNative(Bitmap fromImage,
            Bitmap toImage);


    /**
     * This function rotates a YUV buffer to the passed in device orientation.
     * 
     * @param inBuffer
     *            the camera image buffer to be processed
     * @param camWidth
     *            width of the rotated buffer
     * @param camHeight
     *            height of the rotated buffer
     * @param rotation
     *            device rotation in degrees
     */
    public static void rotateYUVBuffer(byte[] inBuffer,
            int camWidth,
            int camHeight,
            int rotation) {

        // Only 90, 180 and 270 do anything; 0, 360 and negative angles return with the buffer
        // untouched. 90 goes to the reverse-portrait native and 270 to the portrait one.
        switch (rotation) {
            case 90: {
                rotateYUVBuffer2ReversePortraitNative(inBuffer, camWidth, camHeight);
                break;
            }
            case 270:
                rotateYUVBuffer2PortraitNative(inBuffer, camWidth, camHeight);
                break;
            case 180:
                rotateYUVBuffer2ReverseLandscapeNative(inBuffer, camWidth, camHeight);
                break;
            default:
                break;
        }
    }

    /**
     * This function rotates a YUV buffer to the passed in device orientation
     * and flips it horizontally.
     * 
     * @param inBuffer
     *            the camera image buffer to be processed
     * @param camWidth
     *            width of the rotated buffer
     * @param camHeight
     *            height of the rotated buffer
     * @param rotation
     *            device rotation in degrees
     */
    public static void rotateFlipYUVBuffer(byte[] inBuffer,
            int camWidth,
            int camHeight,
            int rotation) {

        // Unlike rotateYUVBuffer, 0 still flips. Any value outside 0, 90, 180 and 270 neither
        // rotates nor flips.
        switch (rotation) {
            case 0: {
                flipYUVBufferHorizontalNative(inBuffer, camWidth, camHeight);
                break;
            }
            case 90: {
                rotateYUVBuffer2ReversePortraitFlipHorizontalNative(inBuffer, camWidth, camHeight);
                break;
            }
            case 270:
                rotateYUVBuffer2PortraitFlipHorizontalNative(inBuffer, camWidth, camHeight);
                break;
            case 180:
                rotateYUVBuffer2ReverseLandscapeFlipHorizontalNative(inBuffer, camWidth, camHeight);
                break;
            default:
                break;
        }
    }

    /**
     * This function horizontally flips a YUV buffer
     * 
     * @param inBuffer
     *            the camera image buffer to be flipped
     * @param camWidth
     *            width of the rotated buffer
     * @param camHeight
     *            height of the rotated buffer
     */
    public static void flipYUVBufferHorizontal(byte[] inBuffer,
            int camWidth,
            int camHeight) {

        flipYUVBufferHorizontalNative(inBuffer, camWidth, camHeight);
    }

    /**
     * This function maps the Camera1 image format to IImage format
     * 
     * @param previewFormat
     *            camera preview format
     * @return IImage::Format pixel buffer format
     */
    public static IImage.Format previewFormatToIImageFormat(int previewFormat) throws RuntimeException {
        IImage.Format iImageFormat;

        // Only these three camera formats map. Anything else throws an unchecked RuntimeException,
        // so callers should choose a preview format from this set.
        switch (previewFormat) {
            case ImageFormat.NV21:
                iImageFormat = IImage.Format.YUV_NV21;
                break;
            case ImageFormat.YV12:
                iImageFormat = IImage.Format.YUV_YV12;
                break;
            case ImageFormat.YUY2:
                iImageFormat = IImage.Format.YUV_YUY2;
                break;
            default:
                throw new RuntimeException("Invalid Format!");
        }
        return iImageFormat;
    }

    /**
     * Sets the bitmap pixels to the pixel buffer from the camera
     * 
     * @param image
     *            input pixel buffer
     * @param bitmap
     *            output bitmap
     */
    public static void facePaintImage2Bitmap(IImage image,
            Bitmap bitmap) {


        // The pixel buffer reaches native code as the long from GetBuffer, not as a Java array;
        // bitmap is the output.
        facePaintImageBuffer2BitmapNative(image.GetBuffer(), bitmap);
    }

    /**
     * Adds the watermark to the bitmap image
     * 
     * @param image
     *            bitmap image
     * @param watermark
     *            watermark bitmap
     */
    public static void addWatermark(Bitmap image,
            Bitmap watermark) {

        addWatermarkNative(image, watermark);
    }

    /**
     * This copies the content of one bitmap to another
     * 
     * @param fromImage
     *            source image
     * @param toImage
     *            destination image
     */
    public static void copyBitmapContent(Bitmap fromImage,
            Bitmap toImage) {

        copyBitmapContentNative(fromImage, toImage);
    }

    /**
     * Android bitmap packs pixels in ARGB but we need RGBA format (A has to be
     * set to 1.0f). Hence converting the pixel format for using in openGl
     */
    public static void ARGB2RGBX(byte[] bytePixelBuffer) {
        // Input is 4 bytes per pixel as A, R, G, B. After the one-byte shift, each pixel's fourth
        // byte holds the next pixel's alpha. For two pixels, [A0 R0 G0 B0 A1 R1 G1 B1] becomes [R0
        // G0 B0 A1 R1 G1 B1 255]. An empty array throws, because len - 1 is negative.
        int len = bytePixelBuffer.length;

        /*
         * Shifting the whole buffer one byte to the left, dropping the 1st alpha
         */
        System.arraycopy(bytePixelBuffer,
                1,
                bytePixelBuffer,
                0,
                len - 1);

        // The cast gives -1 as a signed byte, which reads back as 255 when unsigned.
        bytePixelBuffer[len - 1] = (byte) (255); // Alpha float(1.0f)
    }

    /**
     * Returns src's aspect ratio fitted inside dst and centred, in dst coordinates, so excess is
     * zero or negative. Src 200x100 in dst 100x100: excessHeight = (100*100/200 - 100)/2 = -25,
     * giving (0, 25, 100, 75). Integer division truncates, and the int products can overflow for
     * very large sides.
     */
    public static Rect centerInsideRect(Rect srcRect,
            Rect dstRect) {
        double srcAspectRatio = (double) srcRect.width() / (double) srcRect.height();
        double dstAspectRatio = (double) dstRect.width() / (double) dstRect.height();
        int excessHeight = 0;
        int excessWidth = 0;

        if (srcAspectRatio > dstAspectRatio) {
            excessHeight = (srcRect.height() * dstRect.width() / srcRect.width() - dstRect.height()) / 2;
        } else {
            excessWidth = (srcRect.width() * dstRect.height() / srcRect.height() - dstRect.width()) / 2;
        }

        return new Rect(-excessWidth,
                -excessHeight,
                dstRect.width() + excessWidth,
                dstRect.height() + excessHeight);
    }

    /**
     * Returns src's aspect ratio scaled to cover dst and centred, so excess is zero or positive
     * and left/top are zero or negative. Src 200x100 in dst 100x100: excessWidth = (200*100/100 -
     * 100)/2 = 50, giving (-50, 0, 150, 100).
     */
    public static Rect centerCropRect(Rect srcRect,
            Rect dstRect) {
        double srcAspectRatio = (double) srcRect.width() / (double) srcRect.height();
        double dstAspectRatio = (double) dstRect.width() / (double) dstRect.height();
        int excessWidth = 0;
        int excessHeight = 0;

        if (srcAspectRatio > dstAspectRatio) {
            excessWidth = (srcRect.width() * dstRect.height() / srcRect.height() - dstRect.width()) / 2;
        } else {
            excessHeight = (srcRect.height() * dstRect.width() / srcRect.width() - dstRect.height()) / 2;
        }

        return new Rect(-excessWidth,
                -excessHeight,
                dstRect.width() + excessWidth,
                dstRect.height() + excessHeight);
    }

    /**
     * Crops a given bitmap image to center crop and returns the output byte
     * array
     * 
     * @param img
     *            source image
     * @param newWidth
     *            crop width
     * @param newHeight
     *            crop height
     * @param cropped
     *            optional output cropped image
     * @return image data in RGBX format, or null on failure
     */
    public static byte[] cropImage(Bitmap img,
            int newWidth,
            int newHeight,
            Bitmap cropped) {
        byte[] pixelsInByte = null;

        try {
            // Scale to the covering size first, then read a newWidth x newHeight window from it.
            // In the 200x100 to 100x100 case the window starts at x = 50. Because excess is never
            // negative, the window stays inside the scaled bitmap.
            Rect newSize = ImageUtils.centerCropRect(
                    new Rect(0,
                            0,
                            img.getWidth(),
                            img.getHeight()),
                    new Rect(0,
                            0,
                            newWidth,
                            newHeight));

            Bitmap scaledImg =
                    Bitmap.createScaledBitmap(img,
                            newSize.width(),
                            newSize.height(),
                            true);

            // The stride equals newWidth, so rows are packed with no padding.
            int[] pixels = new int[newWidth * newHeight];
            scaledImg.getPixels(pixels,
                    0,
                    newWidth,
                    -newSize.left,
                    -newSize.top,
                    newWidth,
                    newHeight);

            // The cropped bitmap must be mutable and at least newWidth x newHeight. Otherwise
            // setPixels throws, the catch below runs, and the method returns null.
            if (cropped != null) {
                cropped.setPixels(pixels,
                        0,
                        newWidth,
                        0,
                        0,
                        newWidth,
                        newHeight);
            }

            // A heap ByteBuffer is big-endian by default, so each ARGB int is written as bytes A,
            // R, G, B, which is the order ARGB2RGBX expects. array() hands back that backing
            // array.
            ByteBuffer bytePixelBuffer = ByteBuffer.allocate(pixels.length * 4);
            IntBuffer intPixelBuffer = bytePixelBuffer.asIntBuffer();
            intPixelBuffer.put(pixels);
            pixelsInByte = bytePixelBuffer.array();

            // Converting to RGBX ordering
            ImageUtils.ARGB2RGBX(pixelsInByte);
        } catch (Exception e) {
            // Every failure is swallowed here. pixelsInByte is still null at this point, so
            // callers must check for null.
            e.printStackTrace();
        }
        return pixelsInByte;
    }

    /**
     * Loads an image from disk and crops the image to the given width and
     * height and returns the image in RGBX pixel format
     * 
     * @param diskImagePath
     *            Full file path to the image in disk
     * @param newWidth
     *            crop width
     * @param newHeight
     *            crop height
     * @param croppedImage
     *            output cropped image
     * @return image data in RGBX format
     */
    public static byte[] loadImageFromDiskAndCrop(String diskImagePath,
            int newWidth,
            int newHeight,
            Bitmap croppedImage) {
        // Load the bitmap
        Bitmap img = BitmapFactory.decodeFile(diskImagePath);
        // decodeFile gives null for an unreadable or missing file. cropImage then fails inside its
        // try, so this returns null rather than throwing.
        return cropImage(img,
                newWidth,
                newHeight,
                croppedImage);
    }

    /**
     * All members are static, so no instances are made.
     */
    private ImageUtils() {
    }
}

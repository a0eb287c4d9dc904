/*
 * Exposes a video and audio recorder built in the native FFmpegManager library through thin Java
 * wrappers. Loading the class loads the library, and each construction runs the native
 * initialisation; callers then configure recording, pass video frames as bitmaps with timestamps
 * and audio as byte buffers, and finish. Every native method is static and receives no instance,
 * so any recording state lives on the native side, not in this object. The Java code keeps no
 * state and enforces no call order.
 */
package com.ellerix.ffmpegmanager;

import android.graphics.Bitmap;

public class FFmpegManager {
    
    static {
        // Runs once when the class is loaded, so the native methods below are bound before any
        // constructor or method uses them.
        System.loadLibrary( "FFmpegManager" );
    }
    
    public FFmpegManager () {
        // Runs on every construction, so making a second instance calls the native initialisation
        // again.
        initJni();
    }
    
    public boolean setupRecording (String fileName, int videoWidth, int videoHeight,
            int videoBitRate, int audioSampleRate, int audioChannels, int audioBitRate) {
        return setupRecordingJni( fileName, videoWidth, videoHeight, videoBitRate, audioSampleRate, audioChannels, audioBitRate );
    }

    public boolean setupRecording(String fileName,
            int videoWidth,
            int videoHeight,
            int videoBitRate,
            int videoQuality,
            int audioSampleRate,
            int audioChannels,
            int audioBitRate) {
        // Differs from the other overload only by videoQuality and by calling a separate native
        // entry point.
        return setupRecording2Jni( fileName, videoWidth, videoHeight, videoBitRate, videoQuality, audioSampleRate,
                audioChannels, audioBitRate );
    }

    /*
     * Sets the input pixel format; true selects RGB
     */
    public void setInputPixelFormat (boolean isRGBFormat) {
        setInputPixelFormatJni( isRGBFormat );
    }

    /*
     * Returns the number of audio samples in a single frame
     */
    public int getNumAudioSamplesInFrame () {
        return getNumAudioSamplesInFrameJni();
    }

    /*
     * Sets the audio capture delay in micro seconds.
     */
    public void setAudioCaptureDelay(int audioCaptureDelayInMicroSeconds) {
        setAudioCaptureDelayJni(audioCaptureDelayInMicroSeconds);
    }

    public boolean writeVideoSampleBuffer (Bitmap frame, long timeStamp) {
        // The native write returns no status, so the result is always true.
        writeVideoBufferJni( frame, timeStamp );
        return true;
    }
    
    public boolean writeAudioSampleBuffer (byte[] audioBuffer, int numSamples) {
        // As with video, the native call returns nothing and the result is always true.
        writeAudioBufferJni(audioBuffer, numSamples);
        return true;
    }

    public void finishRecording () {
        finishVideoJni();
    }

    private static final native void initJni();

    private static final native boolean setupRecordingJni(String fileName,
            int videoWidth,
            int videoHeight,
            int videoBitRate,
            int audioSampleRate,
            int audioChannels,
            int audioBitRate);

    private static final native boolean setupRecording2Jni(String fileName,
            int videoWidth,
            int videoHeight,
            int videoBitRate,
            int videoQuality,
            int audioSampleRate,
            int audioChannels,
            int audioBitRate);

    private static final native void setInputPixelFormatJni (boolean isRGBFormat);

    private static final native int getNumAudioSamplesInFrameJni ();

    private static final native void setAudioCaptureDelayJni (int audioCaptureDelayInMicroSeconds);

    private static final native void writeVideoBufferJni(Bitmap frame, long timeStamp);
    
    private static final native void writeAudioBufferJni(byte[] audioBuffer, int numSamples);

    private static final native void finishVideoJni();
}

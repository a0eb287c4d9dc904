/*
 * Gives recorder threads a recording flag that other threads can set or clear while the thread
 * runs.
 */
package com.ellerix.ffmpegmanager;

public class RecorderBase extends Thread{
    
    protected volatile boolean recording = false;
    protected final Object recordingMutex = new Object();
    
    /**
     * Sets the recording flag
     */
    public void startRecording () {
        // The volatile read skips the lock when the flag already holds the wanted value; the
        // second check under the lock makes repeated calls idempotent.
        if (!recording) {
            synchronized (recordingMutex) {
                if (!recording) {
                    recording = true;
                }
            }
        }
    }

    /**
     * Clears the recording flag
     */
    public void stopRecording () {
        if (recording) {
            synchronized (recordingMutex) {
                if (recording) {
                    recording = false;
                }
            }
        }
    }
}

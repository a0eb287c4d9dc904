/*
 * Captures either an MP4 video or one JPEG snapshot of the frames FacePaintManager produces,
 * writing the file into the app cache directory. A VideoRecorder thread, started in the
 * constructor, runs a looper whose handler receives each frame. While its own flag is set, the
 * handler either passes the frame to FFmpegManager or copies it into snapshotBitmap and wakes the
 * waiting takeSnapshot. During video, an AudioRecorder thread feeds microphone PCM to the same
 * encoder. The manager and each recorder keep separate recording flags, each checked again under
 * its own recordingMutex.
 */
package com.ellerix.mojomasksandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.facepaintsdk.ImageUtils;
import com.ellerix.ffmpegmanager.FFmpegManager;
import com.ellerix.ffmpegmanager.RecorderBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class RecordingManager extends RecorderBase  {

    private static final String TAG = RecordingManager.class.getName();
    public enum RecordingMode
    {
        Snapshot,
        Video;
    }

    /**
     * Read at each startRecording, so setters called mid-recording apply to the next one;
     * audioChannels of 2 selects stereo input, any other value mono.
     */
    private int audioBitRate = 64000;
    private int audioChannels = 1;
    private int audioSampleRate = 44100;
    private AudioRecorder audioRecorder;
    private String capturePath;
    private FacePaintManager facePaintManager;
    private FFmpegManager ffmpegManager = new FFmpegManager();
    private RecordingMode recordingMode;
    /**
     * Written by the frame handler on the VideoRecorder thread, read by takeSnapshot once the
     * semaphore wakes it.
     */
    private Bitmap snapshotBitmap;
    private int videoBitRate = 512000;
    private int videoQuality = 11;
    private VideoRecorder videoRecorder = new VideoRecorder();
    private boolean addWatermark = false;
    /**
     * Loaded at most once and then kept, so the size picked for the first capture stays for later
     * ones.
     */
    private Bitmap watermark;

    /**
     * Only stops the recording; nothing here removes the file at capturePath.
     */
    public void cancelRecording()
    {
    	stopRecording();
    }
    public String getCapturePath() { return capturePath; }
    public Bitmap getLastSnapshot() {
        return snapshotBitmap;
    }

    public String getMediaMimeType()
    {
    	// Before any capture recordingMode is null, which also yields image/jpeg.
    	return (recordingMode==RecordingMode.Video)?"video/mp4":"image/jpeg";
    }
    
    public RecordingMode getRecordingMode() { return recordingMode; }

    /**
     * Reflects video recording only; takeSnapshot never sets this flag.
     */
    public boolean isRecording() { return recording; }

    /**
     * Define the audio bit rate.
     * 
     * @param audioBitRate
     */
    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    /**
     * Define the number of channels, usually 1 (for mono) or 2 (for stereo).
     * 
     * @param audioChannels
     */
    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    /**
     * Define the audio sample rate (usually 44100).
     * 
     * @param audioSampleRate
     */
    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public void setRecordingMode( RecordingMode recordingMode) {
        this.recordingMode = recordingMode;
    }

    /**
     * Define the video bit rate.
     * 
     * @param videoBitRate
     */
    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public void setAddWatermark(boolean addWatermark)
    {
    	this.addWatermark = addWatermark;
    }

    public RecordingManager(FacePaintManager facePaintManager) {
        this.facePaintManager = facePaintManager;
        ffmpegManager.setInputPixelFormat(true);
        // Starting the thread here registers its frame handler before any capture, so captures
        // only need to set the recorder's flag.
        videoRecorder.start(); // Start video processing thread
    }

    void loadWatermark()
    {
        if (watermark == null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            // Picks the asset by frame width: a width under 480 gets 352x288, under 720 gets
            // 640x480, otherwise 1280x720, so a 640-wide frame gets 640x480. inScaled false keeps
            // the pixel size unscaled by density.
            if (facePaintManager.getImageWidth() < 480)
            {
                watermark = BitmapFactory.decodeResource(MojoMasksApplication.getInstance().getResources(), R.drawable.watermark352x288, options);
            }
            else if (facePaintManager.getImageWidth() < 720)
            {
                watermark = BitmapFactory.decodeResource(MojoMasksApplication.getInstance().getResources(), R.drawable.watermark640x480, options);
            }
            else
            {
                watermark = BitmapFactory.decodeResource(MojoMasksApplication.getInstance().getResources(), R.drawable.watermark1280x720, options);
            }
        }

    }

    @Override
    public void startRecording() {
        loadWatermark();

        // Checked without and again within the lock, so two concurrent calls start only one
        // recording.
        if (!recording) {
            synchronized (recordingMutex) {
                if (!recording) {
                    recording = true;
                    capturePath = MojoMasksApplication.getInstance().getCacheDir() + "/video.mp4";
                    // The encoder is set up before either recorder starts, so frames and samples
                    // arriving afterwards have an open output.
                    ffmpegManager.setupRecording(capturePath, facePaintManager.getImageWidth(), facePaintManager.getImageHeight(), videoBitRate, videoQuality, audioSampleRate, audioChannels, audioBitRate);
                    // Copied at each capture, so setAddWatermark affects the next capture, not the
                    // running one.
                    videoRecorder.addWatermark = addWatermark;
                    videoRecorder.startRecording();
                    recordingMode = RecordingMode.Video;
                    // A new AudioRecorder is made per recording because stopping one releases its
                    // AudioRecord.
                    audioRecorder = new AudioRecorder(audioSampleRate, audioChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioRecorder.startRecording();
                    audioRecorder.start(); // Start audio thread
                }
            }
        }
    }

    @Override
    public void stopRecording() {
        if (recording) {
            synchronized (recordingMutex) {
                if (recording) {
                    recording = false;
                    videoRecorder.stopRecording();
                    // Waits for any audio read in progress before releasing the device; only then
                    // is the encoder finished.
                    audioRecorder.stopRecording();
                    ffmpegManager.finishRecording();
                }
            }
        }
    }

    /**
     * Returns null without capturing while a video is recording, or when no frame arrives within
     * getSnapshot's one-second wait. Clearing snapshotBitmap first keeps an old image from being
     * returned.
     */
    public Bitmap takeSnapshot() {
        snapshotBitmap = null;
        loadWatermark();

        if (!recording) {
            synchronized (recordingMutex) {
                if (!recording) {
                	recordingMode = RecordingMode.Snapshot;
                    videoRecorder.addWatermark = addWatermark;
                    // Blocks this thread for up to one second while the next frame is copied into
                    // snapshotBitmap.
                    videoRecorder.getSnapshot();
                    if (snapshotBitmap != null)
                    {
                        capturePath = MojoMasksApplication.getInstance().getCacheDir() + "/image.jpg";

                        File imageFile = new File(capturePath);
                        if( imageFile.exists() ) {
                            imageFile.delete();
                        }

                        try (OutputStream out = new FileOutputStream(imageFile)) {

                            // On an IOException the bitmap is still returned, though the file may
                            // be missing or partial.
                            snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            Log.i(TAG, "Snapshot saved to " + capturePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return snapshotBitmap;
    }

    /**
     * Reads 16-bit PCM, mono or stereo as audioChannels asks, from the microphone on its own
     * thread. It uses its own recording flag and mutex, inherited from RecorderBase.
     */
    private class AudioRecorder extends RecorderBase
    {
        private int bufferSize;
        private int numSamples;
        private int readSize;
        private byte[] audioBuffer;
        private AudioRecord audioRecord;

        public AudioRecorder(int sampleRateInHz, int channelConfig, int audioFormat)
        {
            // Twice the minimum buffer the device allows for this format.
            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 2;
            numSamples = ffmpegManager.getNumAudioSamplesInFrame();
            // Two bytes per 16-bit sample: a frame of 1024 samples reads 2048 bytes. run()
            // halves the byte count to give the sample count again.
            readSize = numSamples * 2;
            audioBuffer  = new byte[readSize];
            ffmpegManager.setAudioCaptureDelay(100000);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSize);
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            audioRecord.startRecording();
            // The mutex is held per read, so stopRecording waits at most one read; a read
            // returning zero or an error code writes nothing.
            while( recording )
            {
                synchronized ( recordingMutex )
                {
                    if (recording)
                    {
                        int bufferRead = audioRecord.read(audioBuffer, 0, readSize);
                        if (bufferRead > 0) {
                            ffmpegManager.writeAudioSampleBuffer(audioBuffer, bufferRead / 2);
                        }
                    }
                }
            }
        }

        @Override
        public void stopRecording()
        {
            recording = false;
            // Taking the mutex waits for any read in progress to finish before the AudioRecord is
            // stopped and released.
            synchronized ( recordingMutex )
            {
                audioRecord.stop();
                audioRecord.release();
            }
        }
    }

    private class VideoRecorder extends RecorderBase
    {
        public boolean addWatermark = false;
        /**
         * Assigned on the recorder thread in run, so it is null until that thread has started.
         */
        public Handler handler;
        /**
         * When watermarking, a private bitmap reused across frames so the frame's own image is
         * untouched; otherwise it points at the current frame image and is cleared after use.
         */
        private Bitmap recordFrame;
        /**
         * Starts with no permits; the handler releases one once a snapshot is stored.
         */
        private Semaphore snapshotSemaphore = new Semaphore(0);

        /**
         * Does nothing if a capture is in progress. Otherwise it drains stale permits and sets the
         * flag so the next frame becomes the snapshot, then waits one second. On timeout it clears
         * the flag so later frames are ignored.
         */
        public void getSnapshot()
        {
            if (!recording)
            {
                synchronized ( recordingMutex )
                {
                    if (!recording)
                    {
                        snapshotSemaphore.drainPermits();
                        recording = true;
                    }
                }

                try {
                    if( !snapshotSemaphore.tryAcquire(1, TimeUnit.SECONDS) )
                    {
                        recording = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // prepare must precede creating the Handler so it binds to this thread's looper; loop
            // then keeps processing frames.
            Looper.prepare();
            // The handler holds the manager and recorder only weakly and skips a frame once either
            // is gone.
            handler = new FrameAvailableHandler(new WeakReference<RecordingManager>(RecordingManager.this), new WeakReference<VideoRecorder>(this));
            facePaintManager.addFrameAvailableHandler(handler);
            Looper.loop();
        }

        class FrameAvailableHandler extends Handler {

            WeakReference<RecordingManager> weakRecordingManager;
            WeakReference<VideoRecorder> weakVideoRecorder;

            public FrameAvailableHandler(WeakReference<RecordingManager> weakRecordingManager
                    , WeakReference<VideoRecorder> weakVideoRecorder)
            {
                this.weakRecordingManager = weakRecordingManager;
                this.weakVideoRecorder = weakVideoRecorder;
            }

            @Override
            public void handleMessage(Message msg) {
            	assert(msg.what == FacePaintManager.MESSAGE_FRAME_AVAILABLE);
                RecordingManager recordingManager = weakRecordingManager.get();
                VideoRecorder videoRecorder = weakVideoRecorder.get();

                FacePaintFrame facePaintFrame = (FacePaintFrame)msg.obj;

                // Rechecked inside the lock so a capture stopped meanwhile gets no frame.
                if (recordingManager != null && videoRecorder != null && videoRecorder.recording )
                {
                    synchronized (videoRecorder.recordingMutex)
                    {
                        if (videoRecorder.recording)
                        {
                            if (videoRecorder.addWatermark)
                            {
                                // Allocated once at the first frame's size, then reused.
                                if (recordFrame == null)
                                {
                                    recordFrame = Bitmap.createBitmap(facePaintFrame.image.getWidth(), facePaintFrame.image.getHeight(), Bitmap.Config.ARGB_8888);
                                }
                                ImageUtils.copyBitmapContent(facePaintFrame.image, recordFrame);
                                ImageUtils.addWatermark(recordFrame, recordingManager.watermark);
                            }
                            else
                            {
                                recordFrame = facePaintFrame.image;
                            }

                            // Video frames go to the encoder with their timestamp. A snapshot is
                            // copied because the frame is released below; then the flag is cleared
                            // so only one frame is taken, and the semaphore wakes getSnapshot.
                            if (recordingManager.recordingMode == RecordingManager.RecordingMode.Video)
                            {
                                recordingManager.ffmpegManager.writeVideoSampleBuffer(recordFrame, facePaintFrame.timeStamp);
                            }
                            else
                            {
                                recordingManager.snapshotBitmap = recordFrame.copy(Bitmap.Config.ARGB_8888, false);
                                videoRecorder.recording = false;
                                videoRecorder.snapshotSemaphore.release();
                            }
                            // Without a watermark recordFrame was the frame's own image, so the
                            // reference is dropped before release.
                            if (!videoRecorder.addWatermark)
                            {
                                recordFrame = null;
                            }
                        }
                    }
                }
                // Every frame is released, including ones skipped when nothing is capturing.
                facePaintFrame.release();
            }
        }
    }
}

/*
 * Tests the capture flow from the main screen: each test starts the app to calibration, calibrates
 * with mainWithMask, then uses the capture button, the mode slider or the share screen. The
 * recording manager reached through the app's singleton holds the mode, the capture path, the last
 * snapshot and the watermark that the checks read. A snapshot is checked as a JPEG against the
 * camera picture; a video is checked by reading its MP4 boxes with mp4Tracks, then replayed and
 * saved from the share screen. The microphone source is cleared after each test.
 */
package com.ellerix.mojomasksandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.mojomasksandroid.RecordingManager.RecordingMode;
import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.CaptureActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;
import com.ellerix.mojomasksandroid.activities.ShareActivity;
import com.ellerix.mojomasksandroid.activities.TextureVideoView;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Snapshot and video from the main screen's capture button, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @After
    public void quietMicrophone() {
        // The source is held statically by ShadowAudioRecord, so it is cleared once the test ends.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void snapshotCountsDownWritesImageJpgAndShowsIt() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        // A fresh main screen starts in Snapshot mode.
        assertEquals(RecordingMode.Snapshot, recording().getRecordingMode());
        main.findViewById(R.id.mainCaptureButton).performClick();
        host.step();
        ImageView countDown = host.front().findViewById(R.id.captureCountDownImage);
        List<Integer> shown = new ArrayList<>();
        // Each step records the countdown drawable when it changes, so each image counts once
        // however many steps it stays; the order must be 3, 2, 1.
        host.waitFor("the share screen", 20, () -> {
            if (countDown.getVisibility() == View.VISIBLE) {
                int image = shadowOf(countDown.getDrawable()).getCreatedFromResId();
                if (shown.isEmpty() || shown.get(shown.size() - 1) != image) {
                    shown.add(image);
                }
            }
            return host.front() instanceof ShareActivity;
        });
        assertEquals(Arrays.asList(R.drawable.countdown3, R.drawable.countdown2, R.drawable.countdown1), shown);

        File jpg = new File(host.app.getCacheDir(), "image.jpg");
        assertEquals(jpg.getPath(), recording().getCapturePath());
        // On Linux /proc/self/fd lists the process's open file descriptors; any that resolves to
        // image.jpg means the file was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("image.jpg left open", fd.getCanonicalFile().equals(jpg.getCanonicalFile()));
        }
        BufferedImage image = ImageIO.read(jpg);
        BufferedImage picture = ImageIO.read(new File(AppHost.DEFAULT_PICTURE));
        // 480 by 640: the 640 by 480 sensor frame turned upright.
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
        // The camera's picture, upright and twice the size: the background, the face, an eye.
        for (int[] at : new int[][] {{10, 10}, {120, 200}, {92, 134}}) {
            assertClose(picture.getRGB(at[0], at[1]), image.getRGB(at[0] * 2, at[1] * 2));
        }

        ShareActivity share = (ShareActivity) host.front();
        ImageView shareImage = share.findViewById(R.id.shareImageView);
        Bitmap snapshot = ((BitmapDrawable) shareImage.getDrawable()).getBitmap();
        // The share screen shows the very bitmap the recording manager kept.
        assertSame(recording().getLastSnapshot(), snapshot);
        // JPEG rounding aside, the shown bitmap matches the written file.
        assertClose(image.getRGB(240, 400), snapshot.getPixel(240, 400));
        assertEquals(View.VISIBLE, shareImage.getVisibility());
        // For a snapshot the video view and the replay button stay hidden.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.shareVideoView).getVisibility());
        assertEquals(View.INVISIBLE, share.findViewById(R.id.ShareReplayButton).getVisibility());
    }

    @Test
    public void videoRecordsUntilStopWritesMp4AndReplaysIt() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        // A press on the slider at 0 picks Video, as captureSwitchSliderPressPicksTheOtherMode
        // shows.
        press(main.findViewById(R.id.mainCaptureSwitchSlider), MotionEvent.ACTION_DOWN);
        main.findViewById(R.id.mainCaptureButton).performClick();
        host.waitFor("recording", 10, () -> recording().isRecording());
        CaptureActivity capture = (CaptureActivity) host.front();
        TextView label = capture.findViewById(R.id.captureDurationTextView);
        // The label starts at 0:45, the limit MAX_RECORD_TIME_IN_SECONDS holds, which
        // remainingTimeLabelTheLimitAndPausing restores to 45.
        assertEquals("0:45", label.getText().toString());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.captureLayout).getVisibility());
        // Counts the steps in 2.5 s of wall-clock time, one fed frame each.
        int frames = 0;
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; frames++) {
            host.step();
        }
        // After about 2.5 s the label shows 0:40 to 0:44.
        assertTrue(label.getText().toString(), label.getText().toString().matches("0:4[0-4]"));
        capture.onStopClick(null);
        assertFalse(recording().isRecording());
        // The AudioRecord is read through two private fields; release leaves it
        // STATE_UNINITIALIZED.
        AudioRecord microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(recording(), "audioRecorder"), "audioRecord");
        assertEquals("microphone released", AudioRecord.STATE_UNINITIALIZED, microphone.getState());

        File mp4 = new File(host.app.getCacheDir(), "video.mp4");
        assertEquals(mp4.getPath(), recording().getCapturePath());
        Map<String, Track> tracks = mp4Tracks(mp4);
        Track video = tracks.get("vide"), audio = tracks.get("soun");
        assertTrue(video.format, video.format.matches("avc1|mp4v"));
        assertEquals(480, video.width);
        assertEquals(640, video.height);
        // Frames may be dropped, so at least half the fed frames must be samples, and no more than
        // two beyond them.
        assertTrue(video.samples + " of " + frames + " frames", video.samples >= frames / 2 && video.samples <= frames + 2);
        assertTrue(video.seconds + " s", video.seconds > 1.5 && video.seconds < 4);
        assertEquals("mp4a", audio.format);
        assertTrue(audio.samples > 0);
        // The audio track's length is within half a second of the video's.
        assertEquals(video.seconds, audio.seconds, 0.5);

        // The player stand-in plays it as whole seconds and a half, so that the replay's polling
        // sees the last whole second before the end rewinds it.
        int duration = (int) video.seconds * 1000 + 500;
        // Registered under the file's path with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 100));
        host.waitFor("the share screen", 5, () -> host.front() instanceof ShareActivity);
        ShareActivity share = (ShareActivity) host.front();
        TextureVideoView player = share.findViewById(R.id.shareVideoView);
        // The player reports the registered duration once prepared.
        host.waitFor("the video prepared", 5, () -> player.getDuration() == duration);
        assertEquals(View.VISIBLE, player.getVisibility());
        View shareButtons = share.findViewById(R.id.ShareContainer), replayBar = share.findViewById(R.id.ShareReplayContainer);
        assertEquals(View.VISIBLE, share.findViewById(R.id.ShareReplayButton).getVisibility());

        share.findViewById(R.id.ShareReplayButton).performClick();
        // Replay swaps the share buttons for the replay bar.
        assertEquals(View.VISIBLE, replayBar.getVisibility());
        assertEquals(View.INVISIBLE, shareButtons.getVisibility());
        // The replay polls the player without pause and posts every reading to the main thread, so
        // the host is not stepped while it polls: the clock moves past the last whole second, and
        // the replay's task must end before the steps that show its readings.
        int total = duration / 1000;
        // With a total of 2 the clock jumps 2100 ms, past 0:02 and short of the 2500 ms end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(total * 1000L + 100));
        awaitReplayTaskEnded();
        TextView timer = share.findViewById(R.id.ShareReplayTimeTextView);
        List<String> times = new ArrayList<>();
        // Records each distinct non-empty timer text until the share buttons show again, which
        // marks the replay's end.
        host.waitFor("the end of the replay", 20, () -> {
            String text = timer.getText().toString();
            if (!text.isEmpty() && (times.isEmpty() || !times.get(times.size() - 1).equals(text))) {
                times.add(text);
            }
            return shareButtons.getVisibility() == View.VISIBLE;
        });
        // The played and total whole seconds, counting up to the total.
        for (int i = 0; i < times.size(); i++) {
            // Each reading is played / total, such as 0:01 / 0:02, and later than the one before;
            // as strings of one length they compare in time order.
            assertTrue(times.toString(), times.get(i).matches(String.format("0:0\\d / 0:%02d", total))
                    && (i == 0 || times.get(i).compareTo(times.get(i - 1)) > 0));
        }
        // The last reading shows the total played.
        assertEquals(String.format("0:%02d / 0:%02d", total, total), times.get(times.size() - 1));
        assertEquals(View.INVISIBLE, replayBar.getVisibility());

        // Replay, then Stop a second in, with no host step between: the replay's task ends on Stop
        // before the last whole second, so the Save below is not kept waiting behind it.
        share.findViewById(R.id.ShareReplayButton).performClick();
        // One second into the second replay.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        CalibrationTest.click(share, "Stop");
        // Stop brings the share buttons back at once, without a step.
        assertEquals(View.VISIBLE, shareButtons.getVisibility());
        awaitReplayTaskEnded();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share.onSaveClick(null);
        // The save goes to a MojoMasks folder under the public Movies directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "MojoMasks");
        // Steps until a media-scanner broadcast has gone out, and only then reads the folder.
        host.waitFor("the media scanner told", 10, () -> lastBroadcast(host, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) != null);
        File saved = folder.listFiles()[0];
        // VID_ followed by an eight-digit and a nine-digit number.
        assertTrue(saved.getName(), saved.getName().matches("VID_\\d{8}_\\d{9}\\.mp4"));
        // The saved file is a byte-for-byte copy of video.mp4, and the scanner is told its URI.
        assertArrayEquals(Files.readAllBytes(mp4.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(Uri.fromFile(saved), lastBroadcast(host, Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData());
    }

    /**
     * The mode is read right after the press; the slider's position and the button's drawable only
     * after 300 ms of steps, the time its slide is given.
     */
    @Test
    public void captureSwitchSliderPressPicksTheOtherMode() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        SeekBar slider = main.findViewById(R.id.mainCaptureSwitchSlider);
        ImageView button = main.findViewById(R.id.mainCaptureButton);
        assertEquals(0, slider.getProgress());

        // A press at 0 (Snapshot) picks Video; the slider slides to its end and the button changes.
        press(slider, MotionEvent.ACTION_DOWN);
        press(slider, MotionEvent.ACTION_UP);
        assertEquals(RecordingMode.Video, recording().getRecordingMode());
        host.run(300);
        assertEquals(slider.getMax(), slider.getProgress());
        assertEquals(R.drawable.main_capture_video_button_selector, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A press anywhere else picks Snapshot; the slider slides back to 0.
        slider.setProgress(40);
        press(slider, MotionEvent.ACTION_DOWN);
        // A move after the press, with no ACTION_UP, still leaves Snapshot picked.
        press(slider, MotionEvent.ACTION_MOVE);
        assertEquals(RecordingMode.Snapshot, recording().getRecordingMode());
        host.run(300);
        assertEquals(0, slider.getProgress());
        assertEquals(R.drawable.main_capture_snapshot_button_selector, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The icons beside the slider pick their mode.
        main.onVideoIconClick(null);
        assertEquals(RecordingMode.Video, recording().getRecordingMode());
        main.onSnapshotIconClick(null);
        assertEquals(RecordingMode.Snapshot, recording().getRecordingMode());
    }

    /**
     * Snapshots from a free mask carry a watermark and those from a premium mask do not; the
     * watermark drawable is chosen by the width of the frames the engine processes.
     */
    @Test
    public void watermarkOnlyForNonPremiumMaskSizedByFrameWidth() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        MaskManager masks = MojoMasksApplication.getInstance().getMaskManager();
        assertFalse(masks.getCurrentMask().isPremium());
        ImageView live = main.findViewById(R.id.liveImageView);
        host.waitFor("a live frame", 5, () -> live.getDrawable() != null);
        // The live frame's pixels, the reference both snapshots are compared with.
        int[] frame = pixels(((BitmapDrawable) live.getDrawable()).getBitmap());
        // The share screen's background click leads back to the main screen.
        capture(host, main).onBackgroundClick(null);
        host.waitFor("the main screen", 5, () -> host.front() == main);
        int[] free = pixels(recording().getLastSnapshot());

        masks.setCurrentMask(masks.findMaskById("mask-tiger"));
        assertTrue(masks.getCurrentMask().isPremium());
        capture(host, main);
        // The premium mask's snapshot equals the live frame exactly: no watermark.
        assertArrayEquals(frame, pixels(recording().getLastSnapshot()));
        // The free mask's snapshot is the frame with the watermark over its bottom.
        int half = frame.length / 2, marked = 0;
        // Pixels are row-major, so an index from half the length on lies in the bottom half of the
        // picture; every differing pixel must be there, and over 1000 must differ.
        for (int i = 0; i < frame.length; i++) {
            if (free[i] != frame[i]) {
                assertTrue("watermark above the bottom half at " + i, i >= half);
                marked++;
            }
        }
        assertTrue(marked + " watermarked pixels", marked > 1000);

        // The watermark asset follows the frame width: under 480, under 720, and from 720.
        RecordingManager recording = recording();
        // The camera frames are 640 wide, which gives the 640x480 watermark.
        assertEquals(R.drawable.watermark640x480, watermarkAsset(recording));
        FacePaintManager engine = MojoMasksApplication.getInstance().getFacePaintManager();
        Camera camera = MojoMasksApplication.getInstance().getCameraManager().getCurrentCamera();
        BufferedImage picture = ImageIO.read(new File(AppHost.DEFAULT_PICTURE));
        // Each row is width, height and expected drawable; 478 and 718 sit just under a bound and
        // 720 on it.
        int[][] cases = {{352, 288, R.drawable.watermark352x288}, {478, 360, R.drawable.watermark352x288},
                {718, 480, R.drawable.watermark640x480}, {720, 480, R.drawable.watermark1280x720},
                {1280, 720, R.drawable.watermark1280x720}};
        for (int[] c : cases) {
            // A frame of the case's size goes straight to the engine, not through the camera; Size
            // is an inner class of Camera, hence camera.new.
            engine.processVideoSample(AppHost.nv21(picture, c[0], c[1], 0, false), camera.new Size(c[0], c[1]),
                    ImageFormat.NV21, 0, false);
            assertEquals(c[0], engine.getImageWidth());
            // The loaded watermark is cleared before each case, so the asset read back is the one
            // loaded for this width.
            ReflectionHelpers.setField(recording, "watermark", null);
            assertEquals("width " + c[0], c[2], watermarkAsset(recording));
        }
    }

    /**
     * Another activity launched over the capture screen stands for leaving the app, since launch
     * pauses the one in front.
     */
    @Test
    public void remainingTimeLabelTheLimitAndPausing() throws Exception {
        AppHost host = AppHost.startedToCalibration();
        MainActivity main = mainWithMask(host);
        // Video mode, so the capture button starts a recording after its countdown.
        main.onVideoIconClick(null);
        File mp4 = new File(host.app.getCacheDir(), "video.mp4");

        // Paused mid-countdown (leaving the app): the screen closes, the camera pauses, nothing is
        // recorded or shared; the closed screen's frame thread ends.
        main.findViewById(R.id.mainCaptureButton).performClick();
        // One second in, the countdown is still running.
        host.run(1000);
        CaptureActivity capture = (CaptureActivity) host.front();
        Activity other = host.launch(Activity.class, null);
        assertTrue(capture.isFinishing());
        assertNull(MojoMasksApplication.getInstance().getCameraManager().getCurrentCamera());
        other.finish();
        // Four seconds of steps with the capture screen gone; main is front again and no recording
        // has started.
        host.run(4000);
        assertSame(main, host.front());
        // The frame thread is found through the looper of the handler the capture screen kept,
        // read from its private field.
        Thread frameThread = ReflectionHelpers.<android.os.Handler>getField(capture, "facePaintFrameAvailableHandler").getLooper().getThread();
        frameThread.join(5000);
        assertFalse(frameThread.isAlive());
        assertFalse(recording().isRecording());
        assertFalse(mp4.exists());

        // Paused mid-recording: the recording stops and its file is finished; nothing is shared.
        main.findViewById(R.id.mainCaptureButton).performClick();
        host.waitFor("recording", 10, () -> recording().isRecording());
        capture = (CaptureActivity) host.front();
        host.run(1000);
        other = host.launch(Activity.class, null);
        assertFalse(recording().isRecording());
        assertTrue(capture.isFinishing());
        assertNull(MojoMasksApplication.getInstance().getCameraManager().getCurrentCamera());
        other.finish();
        host.run(500);
        assertSame(main, host.front());
        // mp4Tracks needs a moov box and throws without one, so parsing the file shows it was
        // finished with its sample table.
        assertTrue(mp4Tracks(mp4).get("vide").samples > 0);

        // The label counts the whole seconds left down from the limit; at the limit the recording
        // stops and the share screen opens.
        ReflectionHelpers.setStaticField(CaptureActivity.class, "MAX_RECORD_TIME_IN_SECONDS", 3L);
        try {
            main.findViewById(R.id.mainCaptureButton).performClick();
            host.waitFor("recording", 10, () -> recording().isRecording());
            long start = System.currentTimeMillis();
            TextView label = host.front().findViewById(R.id.captureDurationTextView);
            List<String> labels = new ArrayList<>();
            host.waitFor("the limit", 10, () -> {
                String text = label.getText().toString();
                if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(text)) {
                    labels.add(text);
                }
                return !recording().isRecording();
            });
            // More than 2.8 s of wall-clock time, allowing a little under the 3 s limit.
            assertTrue(System.currentTimeMillis() - start > 2800);
            // The first label is 0:03, and each later distinct label is 0:02 or 0:01, lower than
            // the one before.
            assertEquals("0:03", labels.get(0));
            for (int i = 1; i < labels.size(); i++) {
                assertTrue(labels.toString(), labels.get(i).compareTo(labels.get(i - 1)) < 0 && labels.get(i).matches("0:0[12]"));
            }
            host.waitFor("the share screen", 5, () -> host.front() instanceof ShareActivity);
        } finally {
            ReflectionHelpers.setStaticField(CaptureActivity.class, "MAX_RECORD_TIME_IN_SECONDS", 45L);
        }
    }

    /** After start-up to calibration: calibrates and returns the MainActivity that shows again, now wearing its initial mask. */
    static MainActivity mainWithMask(AppHost host) throws Exception {
        // An image width above zero shows the engine has processed frames; the calibrate handler
        // is then called directly, with one more step once MainActivity shows again.
        host.waitFor("camera frames", 10, () -> MojoMasksApplication.getInstance().getFacePaintManager().getImageWidth() > 0);
        ((CalibrationActivity) host.front()).onCalibrateClick(null);
        host.waitFor("calibration to close", 10, () -> host.front() instanceof MainActivity);
        host.step();
        return (MainActivity) host.front();
    }

    /** Taps the capture button and waits for the share screen. */
    static ShareActivity capture(AppHost host, MainActivity main) throws Exception {
        main.findViewById(R.id.mainCaptureButton).performClick();
        // 20 s covers the countdown and the capture.
        host.waitFor("the share screen", 20, () -> host.front() instanceof ShareActivity);
        return (ShareActivity) host.front();
    }

    static RecordingManager recording() {
        return MojoMasksApplication.getInstance().getRecordingManager();
    }

    /** The last broadcast sent with the action, or null. */
    static Intent lastBroadcast(AppHost host, String action) {
        // Searched newest first, so the most recent matching broadcast is returned.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** Waits, with no host step, for a task queued behind the replay's on AsyncTask's serial executor. */
    private static void awaitReplayTaskEnded() throws Exception {
        // The serial executor runs its tasks one at a time in order, so this empty task completes
        // only after the replay's task; get fails with a timeout if that takes over 5 s.
        FutureTask<Void> behindReplay = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(behindReplay);
        behindReplay.get(5, TimeUnit.SECONDS);
    }

    private static void press(View view, int action) {
        // A touch at (10, 10) with down time and event time both now and no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static int watermarkAsset(RecordingManager recording) {
        recording.loadWatermark();
        // loadWatermark sets the private field; Robolectric records the drawable resource each
        // bitmap was decoded from.
        return shadowOf((Bitmap) ReflectionHelpers.getField(recording, "watermark")).getCreatedFromResId();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Row-major, with the bitmap's width as stride.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Colours equal but for YUV and JPEG rounding. */
    private static void assertClose(int expected, int actual) {
        // Compares blue, green and red in turn, ignoring alpha, each within 24 of the expected
        // value.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(String.format("%06x vs %06x", expected & 0xffffff, actual & 0xffffff),
                    (expected >> shift) & 0xff, (actual >> shift) & 0xff, 24);
        }
    }

    /** One track of an MP4 file: its first sample entry's format and size, sample count and length. */
    static class Track {
        String format;
        int width, height;
        long samples;
        double seconds;
    }

    /** Reads the tracks of an MP4 file from its boxes, by handler type ("vide", "soun"). */
    static Map<String, Track> mp4Tracks(File file) throws Exception {
        // ByteBuffer reads big-endian by default, as MP4 stores its numbers; every box starts with
        // a 32-bit size and a four-letter type.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // The file must open with an ftyp box.
        assertEquals("ftyp", type(b, 0));
        Map<String, Track> tracks = new HashMap<>();
        int moov = child(b, 0, b.limit(), "moov");
        // Steps over moov's children by their sizes, from past its 8-byte header to its end,
        // keeping only trak boxes.
        for (int trak = moov + 8; trak < moov + b.getInt(moov); trak += b.getInt(trak)) {
            if (!type(b, trak).equals("trak")) {
                continue;
            }
            int mdia = child(b, trak, "mdia"), mdhd = child(b, mdia, "mdhd");
            // The first sample entry starts 16 bytes into stsd: 8 of header, 4 of version and
            // flags and 4 of entry count.
            int stbl = child(b, child(b, mdia, "minf"), "stbl"), entry = child(b, stbl, "stsd") + 16;
            Track track = new Track();
            track.format = type(b, entry);
            // In a visual sample entry width and height sit 32 and 34 bytes in; for an audio entry
            // these bytes are not width and height, and they are not checked.
            track.width = b.getShort(entry + 32) & 0xffff;
            track.height = b.getShort(entry + 34) & 0xffff;
            // The sample count follows the header, version and flags and the 4-byte default sample
            // size.
            track.samples = b.getInt(child(b, stbl, "stsz") + 16) & 0xffffffffL;
            // Version 0 of mdhd has 32-bit times, with timescale at 20 and duration at 24; version
            // 1 has 64-bit times, moving them to 28 and 32. A duration of 2700 at a timescale of
            // 1000 gives 2.7 s.
            track.seconds = b.get(mdhd + 8) == 0 ? (b.getInt(mdhd + 24) & 0xffffffffL) / (double) b.getInt(mdhd + 20)
                    : b.getLong(mdhd + 32) / (double) b.getInt(mdhd + 28);
            // hdlr's handler type is 16 bytes in and type adds 4, hence 12; it names the track,
            // vide or soun.
            tracks.put(type(b, child(b, mdia, "hdlr") + 12), track);
        }
        return tracks;
    }

    private static int child(ByteBuffer b, int box, String type) {
        // Children start past the box's 8-byte header and end at its size.
        return child(b, box + 8, box + b.getInt(box), type);
    }

    private static int child(ByteBuffer b, int start, int end, String type) {
        // Scans siblings by their sizes and returns the first of the type; finding none fails the
        // test.
        for (int at = start; at < end; at += b.getInt(at)) {
            if (type(b, at).equals(type)) {
                return at;
            }
        }
        throw new AssertionError("no " + type + " box");
    }

    private static String type(ByteBuffer b, int box) {
        // The type follows the 4-byte size; ISO-8859-1 turns each byte into one character.
        return new String(b.array(), box + 4, 4, StandardCharsets.ISO_8859_1);
    }
}

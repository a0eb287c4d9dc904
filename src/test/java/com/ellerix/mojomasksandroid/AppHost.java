/*
 * Builds the device side of a Robolectric test and drives it. The constructor sets up the shared
 * state the class comment lists, computing one NV21 frame of the picture per camera. Tests then
 * call launch and step repeatedly, usually through waitFor or run: each step feeds the open camera
 * a frame, advances the main looper, pushes activities the app started onto the stack and tears
 * down those finishing, handing results to the one below. The stack list is the only record of
 * which activity is in front.
 */
package com.ellerix.mojomasksandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.ellerix.webservicesstandin.WebServicesStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The device's part for tests and the launcher: the web services stand-in on this machine, two
 * cameras fed from a picture, connectivity, granted permissions, and an activity stack that starts
 * what the app starts, hands results back and closes what finishes, a microphone hearing a tone and
 * mounted storage. It creates none of the app's own objects.
 */
public class AppHost {
    /**
     * Read relative to the working directory; CaptureTest compares its pixels with snapshots.
     */
    public static final String DEFAULT_PICTURE = "stubs/data/camera.png";
    /**
     * Static, so every host in the JVM shares one server; it stays null while the port cannot be
     * bound.
     */
    private static WebServicesStandIn server;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents the app started for another package or with no component: recorded by step, never
     * launched.
     */
    public final List<Intent> externalIntents = new ArrayList<>();
    /**
     * The activity stack, bottom first; its last entry is the front activity.
     */
    private final List<Entry> stack = new ArrayList<>();
    private byte[] backFrame;
    private byte[] frontFrame;
    /** One buffer the camera fills again for each frame: the app turns frames in place. */
    private byte[] cameraBuffer;

    /**
     * requestCode is -1 for a plain start and the caller's code for a start for result; resumed
     * tells step whether pause must run before stop and destroy.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        boolean resumed;
    }

    /** Starts the web services stand-in once per JVM, on the port the build's setting names. */
    public static synchronized WebServicesStandIn server() throws Exception {
        if (server == null) {
            try {
                server = WebServicesStandIn.start(MojoMasksConstants.WEB_SERVICES_BASE_URL.getPort());
            } catch (BindException e) {
                // Already serving from another sandbox of this JVM.
            }
        }
        return server;
    }

    public AppHost() throws Exception {
        this(DEFAULT_PICTURE);
    }

    public AppHost(String picture) throws Exception {
        // The server is running before any activity is launched.
        server();
        // Ids 0 and 1 are back and front; the orientations given here are the ones the frames
        // below are turned by, so both agree.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        BufferedImage image = ImageIO.read(new File(picture));
        backFrame = nv21(image, 640, 480, 90, false);
        frontFrame = nv21(image, 640, 480, 270, true);
        // Only these are granted; READ_CONTACTS, for one, is left ungranted, which LibrariesTest's
        // permission test relies on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Sticky, so a receiver registered later is still handed the current connectivity when it
        // registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new Microphone());
    }

    /** A microphone hearing a 440 Hz tone, giving its samples as they are heard. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * start is the time of the first read; given counts the 16-bit samples handed out so far,
         * which keeps the sine's phase continuous across reads.
         */
        private long start, given;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            // Paces reads to 44100 samples a second: size bytes are size / 2 samples, and the read
            // returns once the last of them would have been heard. A first read of 4410 bytes is
            // 2205 samples, so it waits about 2205 * 1e9 / 44100 ns, which is 50 ms.
            long wait = (start + (given + size / 2) * 1_000_000_000L / 44100 - System.nanoTime()) / 1_000_000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupted wait returns no bytes.
                    return 0;
                }
            }
            for (int i = 0; i < size / 2; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given + i) / 44100));
                // Each sample is 16-bit little-endian PCM: low byte first, then the high byte.
                data[offset + 2 * i] = (byte) s;
                data[offset + 2 * i + 1] = (byte) (s >> 8);
            }
            given += size / 2;
            return size;
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The NV21 frame a sensor turned by the given orientation (90 or 270) sees of the upright picture: the app
     * turns it back (and mirrors a front camera's), so the picture shows upright.
     */
    static byte[] nv21(BufferedImage image, int width, int height, int orientation, boolean mirror) {
        // NV21 is a full luma plane followed by interleaved V and U at quarter resolution: for 640
        // by 480, 307200 luma bytes then 153600 chroma bytes.
        byte[] out = new byte[width * height * 3 / 2];
        // The sensor is turned a quarter turn, so the upright picture it sees is height wide and
        // width high.
        int shownWidth = height, shownHeight = width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Maps sensor pixel (x, y) to the upright picture. At 90, sensor (0, 0) is shown
                // at (479, 0), the top right; at 270 it is shown at (0, 639), the bottom left.
                int dx = orientation == 90 ? height - 1 - y : y;
                int dy = orientation == 90 ? x : width - 1 - x;
                if (mirror) {
                    // Mirroring flips the column, as a front camera's frame is seen mirrored.
                    dx = shownWidth - 1 - dx;
                }
                // Nearest-neighbour scaling from shown coordinates to the picture's own size.
                int rgb = image.getRGB(dx * image.getWidth() / shownWidth, dy * image.getHeight() / shownHeight);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // Integer BT.601 conversion from RGB to studio-range luma.
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One chroma pair per 2 by 2 block, taken from its top-left pixel; uv points at
                // row y / 2 of the chroma plane, column x, where V is stored before U.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /**
     * With no intent an explicit one for the class is built; the request code -1 marks that no
     * activity waits for a result.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        Entry entry = new Entry();
        entry.intent = intent == null ? new Intent(app, activityClass) : intent;
        entry.requestCode = -1;
        push(entry, activityClass);
        return activityClass.cast(front());
    }

    /**
     * The old top is paused before the new activity is created and resumed, the order Android
     * uses; setup runs create, start and resume.
     */
    private void push(Entry entry, Class<? extends Activity> activityClass) {
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            top.controller.pause();
            top.resumed = false;
        }
        entry.controller = Robolectric.buildActivity(activityClass, entry.intent).setup();
        entry.resumed = true;
        stack.add(entry);
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Gives the open camera one frame of the picture. */
    public void feedFrame() {
        // No camera is open while the app has it paused, and then no frame is fed.
        Camera camera = MojoMasksApplication.getInstance().getCameraManager().getCurrentCamera();
        if (camera != null) {
            boolean front = MojoMasksApplication.getInstance().getCameraManager().getCurrentCameraInfo().facing
                    == Camera.CameraInfo.CAMERA_FACING_FRONT;
            byte[] frame = front ? frontFrame : backFrame;
            // Allocated on first use from whichever frame comes first; both frames are 640 by 480,
            // so one size fits both.
            if (cameraBuffer == null) {
                cameraBuffer = new byte[frame.length];
            }
            // Refilled before each frame because the app's changes to the previous frame stay in
            // the buffer.
            System.arraycopy(frame, 0, cameraBuffer, 0, frame.length);
            shadowOf(camera).invokePreviewCallback(cameraBuffer);
        }
    }

    /** One step of the device: a frame, time on the main looper, started and finished screens. */
    @SuppressWarnings("unchecked")
    public void step() throws Exception {
        feedFrame();
        // The 10 ms sleep gives the app's background threads real time; idleFor then advances the
        // main looper's clock by 50 ms and runs what falls due.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        Intent started;
        // Each started intent is taken once from the application's queue.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = front();
            int requestCode = -1;
            if (caller != null) {
                // The caller's last start for result counts only if it is the very same intent
                // object, and then gives the request code.
                ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
                if (forResult != null && forResult.intent == started) {
                    requestCode = forResult.requestCode;
                }
            }
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app.getPackageName())) {
                externalIntents.add(started);
                continue;
            }
            Entry entry = new Entry();
            entry.intent = started;
            entry.requestCode = requestCode;
            push(entry, (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()));
        }
        // Walks from the top down so removing entry i does not shift entries still to be visited;
        // wasFront is taken before the removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (activity.isFinishing()) {
                boolean wasFront = i == stack.size() - 1;
                // Entries below the front were already paused by push, so only a resumed one is
                // paused.
                if (entry.resumed) {
                    entry.controller.pause();
                }
                entry.controller.stop().destroy();
                stack.remove(i);
                // Only a finishing front hands over: the entry below gets the result, if started
                // for one, and then resumes, so its onActivityResult runs before its onResume.
                if (wasFront && !stack.isEmpty()) {
                    Entry below = stack.get(stack.size() - 1);
                    if (entry.requestCode >= 0) {
                        ShadowActivity finished = shadowOf(activity);
                        shadowOf(below.controller.get()).callOnActivityResult(entry.requestCode,
                                finished.getResultCode(), finished.getResultIntent());
                    }
                    below.controller.resume();
                    below.resumed = true;
                }
            }
        }
    }

    /** Steps until the condition holds, or fails after the given seconds. */
    public void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step, so one already true returns without stepping;
        // the limit is wall-clock time, and the failure names the front activity.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; front: " + front());
            }
            step();
        }
    }

    /** Steps for the given real milliseconds. */
    public void run(long millis) throws Exception {
        // Wall-clock time, so the number of steps depends on how long each takes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** A fresh install started from the launcher, waited on until calibration shows. */
    public static AppHost startedToCalibration() throws Exception {
        AppHost host = new AppHost();
        // Launched from an empty stack with no intent, as the launcher would; the 60 s covers
        // start-up's wall-clock work.
        host.launch(com.ellerix.mojomasksandroid.activities.MainActivity.class, null);
        host.waitFor("calibration", 60, () -> host.front() instanceof com.ellerix.mojomasksandroid.activities.CalibrationActivity);
        return host;
    }
}

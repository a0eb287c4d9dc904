/*
 * Calls miscutilsandroid helpers directly under Robolectric and checks their results: permission
 * requests with and without an explanation dialog, file name splitting, asset extraction and
 * cleanup, an enum carried in an Intent, reachability broadcasts, the hole overlay view, font
 * attributes on text views and the camera manager. Each test first builds an AppHost, which grants
 * permissions, registers a back and a front camera and sends a connectivity broadcast, so the
 * helpers meet the device state the app meets. The reachability test removes the handler it adds
 * in a finally block, since that handler list is reached statically.
 */
package com.ellerix.miscutilsandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ellerix.mojomasksandroid.AppHost;
import com.ellerix.mojomasksandroid.MojoMasksConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The miscutilsandroid calls that no other test reaches, called as their callers would. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    /**
     * AppHost grants CAMERA but not READ_CONTACTS, so only the contacts permission is missing. The
     * first call, with no explanation, requests just that one under code 7. The second call shows
     * a dialog first: until its positive button is clicked the last request still carries code 7,
     * and only after the click is a request made with code 8.
     */
    @Test
    public void permissionsAreRequestedDirectlyOrAfterTheExplanation() throws Exception {
        new AppHost();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};

        PermissionUtils.requestPermissions(activity, wanted, 7);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        PermissionUtils.requestPermissions(activity, wanted, 8, "Contacts name your masks", "Yes", "No");
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contacts name your masks", shadowOf(explanation).getMessage().toString());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted, so the request is in place before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /**
     * combine joins with a single slash even when the first part ends in one; removeExtension and
     * getExtension split at the last dot, so x.tar.gz gives x.tar and .gz, the dot kept in the
     * extension. A dot in a directory name does not count: dir.v1/file has no extension and gives
     * the empty string.
     */
    @Test
    public void pathHelpersSplitNamesAtTheLastDotOfTheFileName() {
        assertEquals("a/b", PathHelpers.combine("a/", "b"));
        assertEquals("x.tar", PathHelpers.removeExtension("x.tar.gz"));
        assertEquals(".gz", PathHelpers.getExtension("x.tar.gz"));
        assertEquals("", PathHelpers.getExtension("dir.v1/file"));
    }

    /**
     * Extraction copies the FacePaint asset folder to out/FacePaint. With overwrite false an
     * existing file is kept, as the changed bytes show, and with true it is replaced by the asset
     * again. Cleanup deletes what the asset folder does not list, leaving only TrackingModel.bin.
     */
    @Test
    public void assetsExtractOnlyWhenAskedToOverwriteAndCleanupDropsStrays() throws Exception {
        AppHost host = new AppHost();
        File out = new File(host.app.getCacheDir(), "extracted");
        File model = new File(out, "FacePaint/TrackingModel.bin");
        AssetHelpers.extractAssetsRecursive("FacePaint", out, host.app.getAssets(), false);
        byte[] asset = host.app.getAssets().open("FacePaint/TrackingModel.bin").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(model.toPath()));

        Files.write(model.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        AssetHelpers.extractAssetsRecursive("FacePaint", out, host.app.getAssets(), false);
        assertEquals("changed", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        AssetHelpers.extractAssetsRecursive("FacePaint", out, host.app.getAssets(), true);
        assertArrayEquals(asset, Files.readAllBytes(model.toPath()));

        Files.write(new File(out, "FacePaint/stray.txt").toPath(), new byte[1]);
        AssetHelpers.cleanupAssetOutputFolder("FacePaint", out, host.app.getAssets());
        assertArrayEquals(new String[]{"TrackingModel.bin"}, new File(out, "FacePaint").list());

        // A bitmap read from the assets leaves no asset open.
        AssetManager am = host.app.getAssets();
        // The asset manager's reference count is read before and after, so a stream the call left
        // open would show as a higher count; the returned bitmap itself is not checked.
        int open = ReflectionHelpers.getField(am, "mNumRefs");
        AssetHelpers.getBitmapFromAsset("FacePaint/TrackingModel.bin", am);
        assertEquals(open, (int) ReflectionHelpers.getField(am, "mNumRefs"));
    }

    /**
     * Front has a body, so it is an instance of an anonymous subclass and Front.getClass() is not
     * Facing.class; Back has none.
     */
    enum Facing { Back, Front { } }

    /**
     * Serializing Front into an Intent and reading it back with Facing.class must give the same
     * constant despite its own subclass.
     */
    @Test
    public void enumConstantWithABodyDecodesWithItsEnumClass() {
        Intent intent = new Intent();
        EnumUtils.serialize(Facing.Front).to(intent);
        assertEquals(Facing.Front, EnumUtils.deserialize(Facing.class).from(intent));
    }

    /**
     * A connected broadcast handed straight to the receiver makes the probe report reachable. Then
     * a loss is sent while the handler receiving it blocks the sender, and a second connected
     * broadcast follows: its probe is expected to wait behind the blocked loss, so reachability
     * stays false until the loss is let through and only then turns true again.
     */
    @Test
    public void reachabilityProbesOneBroadcastAtATime() throws Exception {
        AppHost host = new AppHost();
        Reachability reachability = new Reachability(host.app, MojoMasksConstants.REACHABILITY_URL, 5000);
        // The receiver is called directly with built intents rather than through a system
        // broadcast.
        BroadcastReceiver receiver = reachability.connectivityBroadcastReceiver;
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver.onReceive(host.app, connected);
        host.waitFor("reachable", 5, reachability::isReachable);

        // The loss is handed out slowly; the next broadcast's probe waits for it.
        CountDownLatch handedOut = new CountDownLatch(1);
        // Its sendMessageAtTime queues nothing: it holds the thread that sends to it until the
        // latch is counted down or 10 seconds pass, and reports true only when released.
        Handler slow = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                try {
                    return handedOut.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        };
        Reachability.addReachabilityHandler(slow);
        try {
            // EXTRA_NO_CONNECTIVITY set to true reports the loss.
            receiver.onReceive(host.app, new Intent(connected).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            // 300 ms gives the loss time to reach the blocking handler before the next broadcast.
            Thread.sleep(300);
            receiver.onReceive(host.app, connected);
            // After 1.5 s the second probe would have finished had it not waited, so reachable
            // still being false shows it is queued behind the loss.
            Thread.sleep(1500);
            assertFalse(reachability.isReachable());
            handedOut.countDown();
            host.waitFor("reachable again", 5, reachability::isReachable);
        } finally {
            // Counting down again does nothing when already at zero and frees a sender still
            // blocked if an assertion failed; the handler is then removed so later tests do not
            // meet it.
            handedOut.countDown();
            Reachability.removeReachabilityHandler(slow);
        }
    }

    /**
     * The view is laid out 200 by 100 and drawn onto a canvas that keeps each bitmap handed to
     * drawBitmap instead of drawing it, which captures the overlay bitmap the view builds.
     */
    @Test
    public void transparentHoleViewCoversTheViewAndCutsTheCentredHole() throws Exception {
        TransparentHoleView view = new TransparentHoleView(new AppHost().app);
        view.holeIsCircle = true;
        view.drawColor = Color.BLACK;
        view.layout(0, 0, 200, 100);
        List<Bitmap> drawn = new ArrayList<>();
        Canvas screen = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        };
        view.draw(screen);
        // The first bitmap drawn is the overlay, as wide as the view.
        Bitmap overlay = drawn.get(0);
        assertEquals(200, overlay.getWidth());
        // Robolectric's bitmap description records drawing calls, so it shows the overlay was
        // filled with drawColor.
        assertTrue(shadowOf(overlay).getDescription().contains("draw color " + Color.BLACK));
        // LEGACY graphics paint no pixels: the hole is read from the overlay canvas's record.
        Field overlayCanvas = TransparentHoleView.class.getDeclaredField("overlayCanvas");
        overlayCanvas.setAccessible(true);
        ShadowLegacyCanvas record = Shadow.extract(overlayCanvas.get(view));
        // The hole is an oval 180 by 90 centred in 200 by 100, with margins of 10 and 5: a tenth
        // of each side, split evenly. Its paint carries a PorterDuff transfer mode, which is what
        // cuts the hole out of the filled overlay rather than painting over it.
        assertEquals(new RectF(10, 5, 190, 95), record.getDrawnOval(0).oval);
        assertTrue(record.getDrawnOval(0).paint.getXfermode() instanceof PorterDuffXfermode);

        // A new size builds a new overlay.
        view.layout(0, 0, 100, 100);
        view.draw(screen);
        // Laid out 100 by 100, the view recycles the old overlay and draws a new one 100 wide.
        assertTrue(overlay.isRecycled());
        assertEquals(100, drawn.get(1).getWidth());
    }

    /**
     * A font attribute is looked up under fonts/ in the assets and the bold attribute sets the
     * BOLD style; a font that is not there leaves the typeface a plain TextView has. TTFTextView
     * and TTFAutoResizeTextView are checked the same way, one view each for the found and the
     * missing font.
     */
    @Test
    public void ttfViewsLoadTheirFontAttributeFromAssetsFonts() throws Exception {
        AppHost host = new AppHost();
        // No font ships with the app; Robolectric's Typeface only needs the asset to exist.
        AttributeSet font = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customFont, "../FacePaint/TrackingModel.bin")
                .addAttribute(R.attr.bold, "true").build();
        AttributeSet missing = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customFont, "Missing.ttf").build();
        Typeface plain = new TextView(host.app).getTypeface();
        TextView[][] views = {
                {new TTFTextView(host.app, font), new TTFTextView(host.app, missing)},
                {new TTFAutoResizeTextView(host.app, font), new TTFAutoResizeTextView(host.app, missing)}};
        for (TextView[] pair : views) {
            assertEquals(Typeface.BOLD, pair[0].getTypeface().getStyle());
            // The family name is the asset path, fonts/ plus the attribute, so ../ reaches the
            // FacePaint folder.
            assertEquals("fonts/../FacePaint/TrackingModel.bin",
                    shadowOf(pair[0].getTypeface()).getFontDescription().getFamilyName());
            assertEquals(plain, pair[1].getTypeface());
        }
    }

    /**
     * The manager opens the back camera first, toggles to the front one, passes preview frames to
     * the frame callback with their size, reopens the same facing after a server-died error and
     * reports any other error to the second callback. With only one camera registered, toggling
     * returns false.
     */
    @Test
    public void cameraTogglesFacingAndReopensAfterServerDied() throws Exception {
        new AppHost();
        List<Camera.Size> frames = new ArrayList<>();
        int[] fatal = new int[1];
        // The frame callback keeps each frame's size, and the error callback counts its calls in a
        // one-element array the lambda can change.
        CameraManager cameras = new CameraManager((data, size, format) -> frames.add(size),
                () -> fatal[0]++, new CameraManager.CameraSettings());
        cameras.resume();
        Camera back = cameras.getCurrentCamera();
        assertEquals(CameraManager.CameraDirection.Back, cameras.getCurrentCameraDirection());
        assertTrue(cameras.toggleCamera());
        Camera front = cameras.getCurrentCamera();
        assertNotSame(back, front);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameras.getCurrentCameraInfo().facing);
        // 640 * 480 * 3 / 2 = 460800 bytes, the NV21 size of a 640 by 480 frame: a full luma plane
        // plus half as much chroma.
        shadowOf(front).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(640, frames.get(0).width);

        // Errors arrive through the callback each opened camera holds, the reopened one too.
        Camera.ErrorCallback held = ReflectionHelpers.getField(front, "mErrorCallback");
        held.onError(Camera.CAMERA_ERROR_SERVER_DIED, front);
        Camera reopened = cameras.getCurrentCamera();
        assertNotSame(front, reopened);
        assertEquals(CameraManager.CameraDirection.Front, cameras.getCurrentCameraDirection());
        assertEquals(0, fatal[0]);
        held = ReflectionHelpers.getField(reopened, "mErrorCallback");
        held.onError(Camera.CAMERA_ERROR_UNKNOWN, reopened);
        assertEquals(1, fatal[0]);

        // Camera info is cleared and one camera registered, leaving no other facing to switch to.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertFalse(cameras.toggleCamera());
    }

    /** A camera that takes no preview texture; it keeps the camera it opened last. */
    @Implements(Camera.class)
    public static class TexturelessCamera extends ShadowCamera {
        /**
         * Set by open each time, so after a failed setup the test can still reach the camera the
         * manager opened.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            return last = ShadowCamera.open(cameraId);
        }

        /**
         * Throws where the manager hands the camera its preview texture, so setup fails after the
         * camera is open.
         */
        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            throw new IOException("no preview texture");
        }
    }

    /**
     * The shadow applies to this test only. resume must throw, and the camera it opened must have
     * been released anyway.
     */
    @Test
    @Config(shadows = TexturelessCamera.class)
    public void cameraThatFailsSetupIsReleased() throws Exception {
        new AppHost();
        CameraManager cameras = new CameraManager(null, null, new CameraManager.CameraSettings());
        assertThrows(Exception.class, cameras::resume);
        assertTrue(shadowOf(TexturelessCamera.last).isReleased());
    }
}

/*
 * Runs the internal face paint engine under Robolectric on generated one-colour PPM images and
 * collects each finished frame, which the engine posts to a main-looper handler. The test checks
 * each frame's size and pixel colour, the engine's size and rate readings, and the background
 * buffer of every input slot. Throttled input is switched on and off between images, and asset
 * registration is checked for existing and missing paths. Last, destroy is checked to end the
 * engine's input thread, which is read by reflection.
 */
package com.ellerix.facepaintsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Face paint SDK calls the app does not make: image files, throttled input, the internal variant. */
@RunWith(RobolectricTestRunner.class)
public class FacePaintLibraryTest {
    /**
     * Filled by the handler in order of arrival, so the n-th frame sits at index n - 1 and
     * nextFrame can wait for a count.
     */
    private final List<FacePaintFrame> frames = Collections.synchronizedList(new ArrayList<FacePaintFrame>());
    /**
     * Messages to this handler run only when the main looper is idled in nextFrame; msg.obj is
     * cast to FacePaintFrame, so any other kind of message would throw ClassCastException.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            frames.add((FacePaintFrame) msg.obj);
        }
    };

    /** A binary PPM of one colour. */
    private static File ppm(int width, int height, int r, int g, int b) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header is the P6 tag, the width and height, and a maximum sample of 255, all in
        // ASCII; then come width * height RGB triples of three bytes each, so 4x2 gives 24 bytes
        // after the header.
        bytes.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < width * height; i++) {
            bytes.write(new byte[]{(byte) r, (byte) g, (byte) b});
        }
        // The name comes from the size alone, so a second image of the same size overwrites the
        // first, e.g. 4x2.ppm in the app's cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + ".ppm");
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so queued frame messages
     * are delivered. It then asserts that exactly count frames arrived, so an extra frame fails as
     * surely as a missing one, and returns the newest.
     */
    private FacePaintFrame nextFrame(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, frames.size());
        return frames.get(count - 1);
    }

    @Test
    public void imageFilesArePaintedDirectlyOrThrottledAndTheInternalVariantReportsStagesAndAssets() throws Exception {
        FacePaintManagerInternal engine = new FacePaintManagerInternal("");
        engine.addFrameAvailableHandler(handler);
        engine.start();
        // A mask with a background png, set before any frame and then again once the size is known.
        File mask = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m.mask");
        // The mask file holds a single zero byte; the png is copied next to it under the mask's
        // base name.
        Files.write(mask.toPath(), new byte[1]);
        Files.copy(new File("stubs/data/camera.png").toPath(), new File(mask.getParent(), "m.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        engine.setFacePaintMask(mask);

        File image = ppm(4, 2, 200, 10, 20);
        engine.processImageFile(image);
        FacePaintFrame frame = nextFrame(1);
        assertEquals(4, frame.image.getWidth());
        assertEquals(2, frame.image.getHeight());
        // The pixel (3, 1) is the bottom-right corner of the 4x2 image.
        assertEquals(Color.rgb(200, 10, 20), frame.image.getPixel(3, 1));
        assertEquals(4, engine.getImageWidth());
        assertTrue(engine.GetPaintingNodeFps() > 0);
        // Set again once a 4x2 frame is known, the mask must fill every input slot's background
        // with 4 * 2 * 4 = 32 bytes, four per pixel.
        engine.setFacePaintMask(mask);
        for (IInputFrameFacePaint slot : engine.inputFrameBuffer) {
            assertEquals(4 * 2 * 4, slot.BackgroundImage().GetLength());
        }

        // The second call checks that repeating true does no harm: the next image still gives
        // exactly one frame.
        engine.setThrottleInput(true);
        engine.setThrottleInput(true);
        engine.processImageFile(ppm(6, 3, 0, 0, 255));
        frame = nextFrame(2);
        assertEquals(6, frame.image.getWidth());
        assertEquals(Color.BLUE, frame.image.getPixel(0, 0));
        // Turning throttling off and on again must still let the third image through as frame 3.
        engine.setThrottleInput(false);
        engine.setThrottleInput(true);
        engine.processImageFile(image);
        assertEquals(4, nextFrame(3).image.getWidth());

        assertTrue(engine.addProductDefinitions(image.getPath()));
        assertTrue(engine.addRegionAssets(image.getParent()));
        assertFalse(engine.addTextureAssets(image.getPath() + ".missing"));
        // Destroyed while throttled, the input thread ends.
        Field field = FacePaintManager.class.getDeclaredField("inputThread");
        field.setAccessible(true);
        Thread input = (Thread) field.get(engine);
        engine.destroy();
        // The 5 s limit makes a thread that never ends fail the assertion below instead of hanging
        // the test.
        input.join(5000);
        assertFalse(input.isAlive());
    }
}

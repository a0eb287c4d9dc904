/*
 * Runs the whole app under Robolectric with native graphics as a launcher with no assertions. It
 * starts MainActivity in an AppHost given the chosen picture, waits until CalibrationActivity is
 * in front, then keeps stepping for the requested seconds. Finally it draws the front window's
 * decor view into a bitmap and writes it as a PNG under target/. The shown field and print() work
 * together so that an activity's name is printed only when the front activity changes.
 */
package com.ellerix.mojomasksandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ellerix.mojomasksandroid.activities.CalibrationActivity;
import com.ellerix.mojomasksandroid.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host: mvn test -Dtest=MojoMasksLauncher [-Dpicture=FILE] [-Dseconds=N].
 * Prints the activity in front after each step and saves a PNG of the front window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MojoMasksLauncher {
    /**
     * The last front activity that print() reported; it starts null, so the first non-null front
     * activity is always printed.
     */
    private Activity shown;

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost(System.getProperty("picture", AppHost.DEFAULT_PICTURE));
        System.out.println("web services stand-in at " + MojoMasksConstants.WEB_SERVICES_BASE_URL);
        host.launch(MainActivity.class, null);
        print(host);
        // The condition prints too, so every activity passed through on the way to calibration is
        // reported when waitFor checks the condition.
        host.waitFor("calibration", 120, () -> {
            print(host);
            return host.front() instanceof CalibrationActivity;
        });
        // Integer.getInteger reads -Dseconds and falls back to 3, so a default run keeps stepping
        // for 3000 ms of wall-clock time after calibration is reached.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
        while (System.currentTimeMillis() < end) {
            host.step();
            print(host);
        }
        File png = new File("target", "launcher-" + host.front().getClass().getSimpleName() + ".png");
        View root = host.front().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if that width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("front window saved to " + png.getAbsolutePath());
    }

    private void print(AppHost host) {
        if (host.front() != shown) {
            shown = host.front();
            System.out.println("front: " + shown.getClass().getSimpleName());
        }
    }
}

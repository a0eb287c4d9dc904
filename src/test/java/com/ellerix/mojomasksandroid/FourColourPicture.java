package com.ellerix.mojomasksandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * A camera picture of four coloured quarters, and whether a live screen's image view shows it
 * upright and unmirrored, as the cameras see the scene.
 */
final class FourColourPicture {
    /** Red, green, blue and yellow quarters: top left, top right, bottom left, bottom right. */
    private static final int[] QUARTERS = {0xC83232, 0x32B432, 0x3232C8, 0xDCDC3C};

    private FourColourPicture() {
    }

    /** Writes the picture to a PNG file and gives its path. */
    static String write() throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, QUARTERS[(y < 120 ? 0 : 2) + (x < 160 ? 0 : 1)]);
            }
        }
        File file = File.createTempFile("four-colours", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Whether the activity's live image view shows the picture, within the YUV round trip. */
    static boolean shownBy(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.liveImageView)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        for (int i = 0; i < 4; i++) {
            int shown = bitmap.getPixel(bitmap.getWidth() * (1 + 2 * (i % 2)) / 4, bitmap.getHeight() * (1 + 2 * (i / 2)) / 4);
            if (Math.abs(Color.red(shown) - Color.red(QUARTERS[i])) > 30
                    || Math.abs(Color.green(shown) - Color.green(QUARTERS[i])) > 30
                    || Math.abs(Color.blue(shown) - Color.blue(QUARTERS[i])) > 30) {
                return false;
            }
        }
        return true;
    }
}

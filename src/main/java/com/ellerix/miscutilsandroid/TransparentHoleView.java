/*
 * Draws an overlay filled with drawColor, with a centred transparent rectangle or oval cut out of
 * it. onDraw builds the overlay once into an offscreen bitmap the size of the view. It reuses that
 * bitmap until the view's size changes or recycle() is called. Changes to the public fields
 * therefore show only after one of those happens.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TransparentHoleView extends View {

    /**
     * The hole size as fractions of the view size. For example, 0.9 on a 1000 px wide view gives a
     * 900 px wide hole that starts 50 px from the left.
     */
    public float holeWidthAsPercentageOfViewWidth = 0.9f;
    public float holeHeightAsPercentageOfViewHeight = 0.9f;
    /**
     * holeIsSquare is checked before holeIsCircle, and it clears holeRect as computed, which is
     * square only when both sides come out equal. With both flags false, no hole is cut and the
     * overlay covers the whole view.
     */
    public boolean holeIsSquare = false;
    public boolean holeIsCircle = false;
    public int drawColor = Color.WHITE;

    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private Paint eraser;

    public TransparentHoleView(Context context) {
        super(context);
    }

    public TransparentHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentHoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * onDraw also calls this before building a new bitmap. After a direct call, the next draw
     * rebuilds the overlay.
     */
    public void recycle() {
        if (overlayBitmap != null) {
            overlayCanvas = null;
            overlayBitmap.recycle();
            overlayBitmap = null;
            System.gc();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (overlayBitmap == null || overlayBitmap.getWidth() != getWidth() || overlayBitmap.getHeight() != getHeight()) {
            recycle();
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);

            eraser = new Paint();
            eraser.setAntiAlias(true);
            eraser.setColor(Color.WHITE);
            // CLEAR sets the pixels it covers to fully transparent, so the hole shows whatever
            // lies beneath this view.
            eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            overlayBitmap.eraseColor(Color.TRANSPARENT);
            overlayCanvas.drawColor(drawColor);

            int holeWidth = (int) (getWidth() * holeWidthAsPercentageOfViewWidth);
            int holeHeight = (int) (getHeight() * holeHeightAsPercentageOfViewHeight);
            // Integer halving of the leftover space centres the hole. For example, a 101 px view
            // with a 90 px hole gets left 5, which leaves 6 px on the right.
            int holeLeft = (getWidth() - holeWidth) / 2;
            int holeTop = (getHeight() - holeHeight) / 2;
            RectF holeRect = new RectF(holeLeft, holeTop, holeLeft + holeWidth, holeTop + holeHeight);

            if (holeIsSquare) {
                overlayCanvas.drawRect(holeRect, eraser);
            } else if (holeIsCircle) {
                overlayCanvas.drawOval(holeRect, eraser);
            }

        }

        canvas.drawBitmap(overlayBitmap, 0, 0, null);
    }
}

/*
 * Shows camera frames processed by the application-wide FacePaintManager. The constructor starts a
 * looper thread whose Handler receives frames from the manager and reposts each to the UI thread,
 * where onReceivedFacePaintFrame displays it and the frame is then released. A latch makes
 * onResume and onDestroy wait until that handler exists. The handler is registered in onResume,
 * removed in onPause, and its looper is quit in onDestroy. setContentView binds the views and
 * turns off the FPS diagnostics in production.
 */
package com.ellerix.mojomasksandroid.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;

import java.util.concurrent.CountDownLatch;

public class LiveActivity extends CameraActivity {
    private static final String TAG = LiveActivity.class.getName();

    private FacePaintManager facePaintManager;
    private ImageView liveImageView;
    private View fpsLayout;
    private TextView diagnosticFpsTextView;
    /**
     * Count of upcoming frames to drop. It is read and written only on the UI thread: by the click
     * handler and by the frame callback run through runOnUiThread.
     */
    private int skipFrames = 0;

    /**
     * Counted down once, right after the handler field is assigned on the looper thread, so a
     * thread that passes await() sees a non-null handler.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler facePaintFrameAvailableHandler;

    enum DisplayImage {
        SourceImage,
        FacePaintImage
    }
    /**
     * Stays null until setDisplayImage is called, which makes the source-image flag false.
     */
    private DisplayImage displayImage;


    /**
     * The looper thread is started when the object is constructed, so it is already running before
     * onCreate.
     */
    LiveActivity() {
        Thread drawFrameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The no-argument Handler below binds to the current thread's looper, so prepare()
                // must come first.
                Looper.prepare();

                // Handler for facePaintManager to notify us when a frame is available.
                facePaintFrameAvailableHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        final FacePaintFrame facePaintFrame = (FacePaintFrame)msg.obj;
                        // Views may only be touched on the UI thread. The frame is released only
                        // after it has been displayed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onReceivedFacePaintFrame(facePaintFrame);
                                facePaintFrame.release();
                            }
                        });
                    }
                };
                handlerInitLatch.countDown();

                // Blocks until quit() is called in onDestroy, then the thread ends.
                Looper.loop();
            }
        });
        drawFrameThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facePaintManager = MojoMasksApplication.getInstance().getFacePaintManager();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Retrieve and validate required views.
        liveImageView = (ImageView)findViewById(R.id.liveImageView);

        // A null fpsLayout is how the frame callback knows to skip the diagnostics text.
        fpsLayout = findViewById(R.id.LiveViewFpsLayout);
        if (fpsLayout != null) {
            if (MojoMasksConstants.RUNTIME_ENVIRONMENT == MojoMasksConstants.RuntimeEnvironment.Production) {
                fpsLayout.setVisibility(View.GONE);
                fpsLayout = null;
            }
            else {
                diagnosticFpsTextView = (TextView) findViewById(R.id.LiveViewDiagnosticFps);
                assert diagnosticFpsTextView != null;
            }
        }

        assert liveImageView != null;
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume called for " + getLocalClassName());

        // Passes the current choice to the manager on each resume. While displayImage is null this
        // passes false.
        facePaintManager.setExtractSourceImage(this.displayImage == DisplayImage.SourceImage);

        // Wait for handler thread to finish loading.
        try {
            // May block the UI thread briefly if the looper thread has not yet created the
            // handler.
            handlerInitLatch.await();
            // Paired with the removal in onPause, so frames arrive only while the activity is
            // resumed.
            facePaintManager.addFrameAvailableHandler(facePaintFrameAvailableHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause called for " + getLocalClassName());

        facePaintManager.removeFrameAvailableHandler(facePaintFrameAvailableHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The looper thread ends with the activity.
        try {
            // Waits so the handler is non-null before its looper is quit. quit() drops messages
            // still queued, but runnables already posted to the UI thread can still run.
            handlerInitLatch.await();
            facePaintFrameAvailableHandler.getLooper().quit();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onToggleCameraClick(View v) {
        // For example, the next 10 frames after a camera toggle are dropped before display
        // resumes.
        skipFrames = 10;
    }

    protected void setDisplayImage(DisplayImage displayImage) {
        this.displayImage = displayImage;
        facePaintManager.setExtractSourceImage(this.displayImage == DisplayImage.SourceImage);
    }

    //
    // SurfaceView handling
    //

    private void drawBitmapOnSurfaceView(Bitmap bmp, SurfaceView surfaceView) {
        // lockCanvas returns null while the surface is not ready, and the frame is then simply not
        // drawn. The whole bitmap is scaled into drawRect, which can reach past the surface edges.
        if (surfaceView != null) {
            SurfaceHolder surfaceViewHolder = surfaceView.getHolder();
            Canvas canvas = surfaceViewHolder.lockCanvas();
            if (canvas != null) {
                Rect sourceRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                Rect drawRectHolderSize = surfaceViewHolder.getSurfaceFrame();
                Rect drawRect = centerCropRect(sourceRect, drawRectHolderSize);
                canvas.drawBitmap(bmp, null, drawRect, null);
                surfaceViewHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    // Given a source rect, compute a dest rect to crop/fill the surface holder's surface frame.
    private static Rect centerCropRect(Rect srcRect, Rect dstRect) {
        // Example: a 640x480 source (1.333) into a 1080x1920 frame (0.5625) takes the first
        // branch. scale = 1920*640/480 = 2560 and xOffset = 740, giving the rect
        // (-740,0,1820,1920). That is 2560x1920, which keeps the source aspect and crops 740 px
        // off each side. Sizes must be non-zero.
        double inputAspect = srcRect.width() / (double) srcRect.height();
        double outputAspect = dstRect.width() / (double) dstRect.height();
        int xOffset = 0;
        int yOffset = 0;
        if (inputAspect > outputAspect) {
            // Crop image columns by shifting the x-coordinates of the dstRect.
            int scale = dstRect.height() * srcRect.width() / srcRect.height();
            xOffset = (scale - dstRect.width()) / 2;
        } else {
            // Crop image lines by shifting the y-coordinate of the dstRect.
            int scale = dstRect.width() * srcRect.height() / srcRect.width();
            yOffset = (scale - dstRect.height()) / 2;
        }
        return new Rect(
                -xOffset,
                -yOffset,
                dstRect.width() + xOffset,
                dstRect.height() + yOffset);
    }

    private Rect centerInsideRect(Rect srcRect, Rect dstRect) {
        // Same 640x480 into 1080x1920: scale = 1080*480/640 = 810 and yOffset = (810-1920)/2 =
        // -555. The rect is (0,555,1080,1365), an 810-px-high band centered inside the frame. The
        // offset is negative, so the rect shrinks instead of overflowing.
        double inputAspect = srcRect.width() / (double) srcRect.height();
        double outputAspect = dstRect.width() / (double) dstRect.height();
        int xOffset = 0;
        int yOffset = 0;

        if (inputAspect > outputAspect) {
            // Fit the scaled image height inside the dstRect by shifting its y-coordinates.
            int scale = dstRect.width() * srcRect.height() / srcRect.width();
            yOffset = (scale - dstRect.height()) / 2;
        } else {
            // Fit the scaled image width inside the dstRect by shifting its x-coordinates.
            int scale = dstRect.height() * srcRect.width() / srcRect.height();
            xOffset = (scale - dstRect.width()) / 2;
        }
        return new Rect(
                -xOffset,
                -yOffset,
                dstRect.width() + xOffset,
                dstRect.height() + yOffset);
    }


    /**
     * Runs on the UI thread. The caller releases the frame right after this returns, so nothing
     * from the frame should be kept beyond the bitmap handed to the view.
     */
    protected void onReceivedFacePaintFrame(FacePaintFrame facePaintFrame) {
        // Skip frames if the user requested it (when changing cameras we drop a few frames).
        if (skipFrames > 0) {
            skipFrames--;
            return;
        }

        // Render frame out to the live image view.
        if (liveImageView != null) {
            // liveImageView is set to the frame's bitmap, which the caller releases right after
            // this returns.
            liveImageView.setImageBitmap(facePaintFrame.image);

            if (fpsLayout != null) {
                // Formatted with the default locale, so the decimal separator follows the device
                // settings.
                final String diagnosticFpsString = String.format("Camera FPS: %.2f\nOutput FPS: %.2f\nCamera res: %dx%d",
                        facePaintFrame.videoFps,
                        facePaintFrame.outputFps,
                        facePaintFrame.image.getWidth(),
                        facePaintFrame.image.getHeight());

                diagnosticFpsTextView.setText(diagnosticFpsString);
            }
        }
    }

}

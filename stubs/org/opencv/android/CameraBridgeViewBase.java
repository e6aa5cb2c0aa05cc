/*
 * Stand-in for OpenCV's camera bridge view: there is no camera here. While enabled it delivers
 * the image file named by the system property camera.image as a frame (RGBA, the image's size)
 * on the main looper at a steady rate, and draws each frame that the listener returns.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final int CAMERA_ID_ANY = -1;
    private static final int FRAME_INTERVAL_MS = 33;

    protected int mCameraIndex = CAMERA_ID_ANY;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CvCameraViewListener listener;
    private boolean enabled;
    private Mat frame;
    private Bitmap cacheBitmap;

    public interface CvCameraViewListener {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(Mat inputFrame);
    }

    private final Runnable deliverFrame = new Runnable() {
        @Override
        public void run() {
            // The same Mat is passed on every tick, on the main thread, so edits the listener
            // makes in place carry into the next frame; OpenCV instead delivers each new camera
            // frame on a worker thread.
            Mat shown = listener.onCameraFrame(frame);
            if (shown != null) {
                if (cacheBitmap == null) {
                    cacheBitmap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
                }
                Utils.matToBitmap(shown, cacheBitmap);
                invalidate();
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setCvCameraViewListener(CvCameraViewListener listener) {
        this.listener = listener;
    }

    public void enableView() {
        if (enabled) {
            return;
        }
        Bitmap image = BitmapFactory.decodeFile(System.getProperty("camera.image", ""));
        if (image == null) {
            Log.e("CameraBridge", "No camera image: give one with -Dcamera.image=FILE");
            return;
        }
        frame = new Mat();
        Utils.bitmapToMat(image, frame);
        enabled = true;
        listener.onCameraViewStarted(frame.cols(), frame.rows());
        handler.post(deliverFrame);
    }

    public void disableView() {
        if (enabled) {
            enabled = false;
            handler.removeCallbacks(deliverFrame);
            listener.onCameraViewStopped();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}

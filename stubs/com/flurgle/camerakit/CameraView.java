/*
 * Stand-in for CameraKit's CameraView (com.flurgle.camerakit): the library is served by no registry
 * here and the camera is a device. It keeps the facing and flash it is given, runs between start()
 * and stop(), and captureImage() hands the listener a JPEG of what the view draws, at its size.
 * Only the members the app calls.
 */
package com.flurgle.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraView extends FrameLayout {
    private CameraListener cameraListener;
    /**
     * Facing and flash are stored but never read, so unlike the library they change nothing.
     */
    private int facing;
    private int flash;
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Delivers the current frame to the listener on the UI thread, as the camera would. */
    public void captureImage() {
        if (!started || cameraListener == null) {
            return;
        }
        // Before layout the width and height are zero, and Bitmap.createBitmap throws
        // IllegalArgumentException for them.
        Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(frame));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] picture = jpeg.toByteArray();
        post(new Runnable() {
            @Override
            public void run() {
                cameraListener.onPictureTaken(picture);
            }
        });
    }
}

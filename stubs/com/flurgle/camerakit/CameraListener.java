/*
 * Stand-in for CameraKit's CameraListener (com.flurgle.camerakit): the library is served by no
 * registry here. Only the member the app overrides.
 */
package com.flurgle.camerakit;

/**
 * The real CameraKit class also has onCameraOpened, onCameraClosed and onVideoTaken callbacks,
 * which this stub lacks.
 */
public abstract class CameraListener {

    /** Receives the JPEG bytes of a captured picture. */
    public void onPictureTaken(byte[] jpeg) {
    }
}

/*
 * Shows a camera's preview on this view's surface. The camera (via switchCamera) and the surface
 * (via surfaceCreated) can arrive in either order, and whichever comes second calls
 * setPreviewDisplay. surfaceDestroyed clears the readiness flag, so a camera passed in afterwards
 * waits for the next surfaceCreated.
 */
package com.quavevia.maxstone.ui.subview;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The surface that shows the camera's preview. switchCamera(camera) shows that camera's preview
 * here once the surface exists; null stops showing one. Its holder is also what a MediaRecorder
 * draws on.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    /**
     * The last camera passed to switchCamera. It may be null, and it is kept while no surface
     * exists.
     */
    private Camera mCamera;
    /**
     * True only from surfaceCreated until surfaceDestroyed. It gates showPreview so the holder is
     * handed to the camera only while its surface exists.
     */
    private boolean mSurfaceReady;

    public CameraPreview(Context context) {
        super(context);
        // Without this registration, none of the three surface callbacks below would run for this
        // view, and mSurfaceReady would stay false.
        getHolder().addCallback(this);
    }

    public void switchCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null && mSurfaceReady) {
            showPreview();
        }
    }

    private void showPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay error", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // Covers the case where the camera was chosen before the surface existed.
        if (mCamera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}

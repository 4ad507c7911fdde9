/*
 * Imitates android.hardware.Camera under Robolectric: install() registers two cameras with fixed
 * orientations and video profiles, getParameters reports fixed capability lists, and takePicture
 * delivers a fixed JPEG frame.
 */
package com.quavevia.maxstone.stubs;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the phone's cameras, a Robolectric shadow of android.hardware.Camera (named in
 * robolectric.properties): a back camera (0) and a front one (1), with picture sizes that include
 * 1920x1080, flash and focus modes, and video profiles. Its takePicture hands over a small real
 * JPEG frame, 64x48: red on the left half, blue on the right, with a green band along the top,
 * so that a turned or mirrored photo can be told apart.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    /** While true, no camera can be opened, as when another app holds it. */
    public static boolean unavailable;

    @RealObject
    private Camera camera;
    private boolean configured;

    /** The phone's two cameras and their video profiles. */
    public static void install() {
        unavailable = false;
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P,
                    CamcorderProfile.QUALITY_720P}) {
                int height = quality == CamcorderProfile.QUALITY_720P ? 720 : 1080;
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        id, quality, 30, 30, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        12000000, 30, height * 16 / 9, height, MediaRecorder.AudioEncoder.AAC, 128000));
            }
        }
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (unavailable) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!configured) {
            configured = true;
            parameters.set("picture-size-values", "4160x3120,1920x1080,1280x720,640x480");
            parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.set("flash-mode", "off");
            parameters.set("focus-mode-values", "auto,continuous-picture,continuous-video");
            parameters.set("focus-mode", "auto");
        }
        return parameters;
    }

    /** Like a real camera, the picture comes back on the main looper, after the shutter. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        // Unlike a real Camera, which also calls the raw callback when one is given, this one
        // never calls raw.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(frame(), camera);
            }
        });
    }

    static byte[] frame() {
        // The frame is always 64x48, whatever picture size was set, unlike a real Camera, whose
        // JPEG follows the chosen picture size.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 32, 48);
        g.setColor(Color.BLUE);
        g.fillRect(32, 0, 32, 48);
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 64, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

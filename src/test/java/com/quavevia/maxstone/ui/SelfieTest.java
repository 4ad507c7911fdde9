/*
 * Drives SelfieActivity under Robolectric: each test logs in to a nearby device through AppHost,
 * opens the selfie screen from the main activity, then works the device's button, the screen's
 * icons and the virtual clock. Results come from the Camera shadow, from the activity's private
 * fields read by reflection, and from the preferences where the last saved file is recorded. The
 * host, device and main fields are filled by the first opening and reused by later ones in the
 * same test, so close must come between two openings.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;
import com.quavevia.maxstone.stubs.MaxstoneDevice;
import com.quavevia.maxstone.stubs.StandInCamera;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes BitmapFactory decode real pixels, and the colour checks on the saved
 * photos depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieTest {
    private AppHost host;
    private MaxstoneDevice device;
    private Activity main;

    /**
     * Logs in only on the first call, then opens the selfie screen from the current main activity
     * and gives its window surfaces. It then runs the clock for a second so the camera is open and
     * previewing before the caller looks at it.
     */
    private Activity openSelfie() throws Exception {
        if (host == null) {
            host = new AppHost();
            device = AppHost.nearbyDevice();
            main = host.login(device);
        }
        main.findViewById(R.id.tvSelfie).performClick();
        Activity selfie = host.startedActivity(SelfieActivity.class);
        AppHost.createSurfaces(selfie.getWindow().getDecorView());
        AppHost.run(1000);
        return selfie;
    }

    private void close(Activity selfie) {
        selfie.findViewById(R.id.ivCLose).performClick();
        assertTrue(selfie.isFinishing());
        main = host.returnFrom(selfie, false);
    }

    /**
     * Reads a private field of SelfieActivity by name, so renaming mCamera, mRecording, mVideoMode
     * or mFlashMode there makes these tests fail with NoSuchFieldException.
     */
    private static Object field(Activity selfie, String name) throws ReflectiveOperationException {
        Field field = SelfieActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(selfie);
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("maxstone.spf", Context.MODE_PRIVATE);
    }

    /**
     * Sorts a pixel coarsely to allow for JPEG loss: the asked channel must exceed 150 and the
     * other two must stay under 100. So (200, 40, 30) counts as red and (120, 40, 30) as nothing.
     * Any colour other than RED or GREEN is tested as blue.
     */
    private static boolean is(int pixel, int color) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        switch (color) {
            case Color.RED:
                return r > 150 && g < 100 && b < 100;
            case Color.GREEN:
                return g > 150 && r < 100 && b < 100;
            default:
                return b > 150 && r < 100 && g < 100;
        }
    }

    /** The photo that the device's button takes, as it was saved. */
    private Bitmap takePhoto(Activity selfie) throws InterruptedException {
        // The 1.5 s run must cover taking and storing the picture, because the path is read from
        // the preferences right after it.
        device.pressButton();
        AppHost.run(1500);
        String path = prefs().getString("selfie_file_path", null);
        assertNotNull("no photo saved", path);
        File photo = new File(path);
        // The file must sit in the app's own folder under the public DCIM directory. Its name must
        // be IMG_, eight digits, an underscore, six digits and .jpg.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Maxstone"),
                photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void selfieOpensOnTheBackCameraPreview() throws Exception {
        Activity selfie = openSelfie();
        Camera camera = (Camera) field(selfie, "mCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(shadowOf(camera).getPreviewDisplay());
        assertEquals("1920x1080", camera.getParameters().get("picture-size"));
    }

    @Test
    public void buttonTakesTurnedAndMirroredPhotos() throws Exception {
        Activity selfie = openSelfie();
        Bitmap back = takePhoto(selfie);
        // The saved photo is portrait, 48 wide and 64 high. (4, 4) lies 4 pixels in from the
        // top-left corner and (44, 4) lies 4 pixels in from the top-right.
        assertEquals(48, back.getWidth());
        assertEquals(64, back.getHeight());
        assertTrue("turned: the left half is on top", is(back.getPixel(4, 4), Color.RED));
        assertTrue(is(back.getPixel(44, 4), Color.GREEN));
        assertNotNull(((ImageView) selfie.findViewById(R.id.ivPreview)).getDrawable());

        selfie.findViewById(R.id.ivCamera).performClick();
        AppHost.run(1000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Bitmap front = takePhoto(selfie);
        // For the second camera, (4, 60) is near the bottom-left of the 64-high photo, so the
        // three checks together fix both the turn and the mirroring.
        assertTrue("turned the other way and mirrored", is(front.getPixel(4, 4), Color.BLUE));
        assertTrue(is(front.getPixel(44, 4), Color.GREEN));
        assertTrue(is(front.getPixel(4, 60), Color.RED));
    }

    @Test
    public void pressWhileTheCameraOpensLeavesTheNextPressWorking() throws Exception {
        Activity selfie = openSelfie();
        // The press comes before the clock runs, so it lands while the other camera is still
        // opening. The test asks only that a later press still saves a decodable photo.
        selfie.findViewById(R.id.ivCamera).performClick();
        device.pressButton();
        AppHost.run(1500);
        assertNotNull(takePhoto(selfie));
    }

    @Test
    public void videoModeRecordsBetweenTwoPresses() throws Exception {
        Activity selfie = openSelfie();
        selfie.findViewById(R.id.ivSwitch).performClick();
        device.pressButton();
        // 2.1 s after the first press, the counter shows two whole seconds as 00:00:02.
        AppHost.run(2100);
        assertTrue((Boolean) field(selfie, "mRecording"));
        assertEquals("00:00:02", ((TextView) selfie.findViewById(R.id.tvCountdown)).getText().toString());
        device.pressButton();
        AppHost.run(300);
        assertTrue(!(Boolean) field(selfie, "mRecording"));
        String video = prefs().getString("selfie_file_path", "");
        assertTrue(video, new File(video).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("1", prefs().getString("selfie_file_type", null));
    }

    @Test
    public void cameraFlashAndModeComeBackAtTheNextOpening() throws Exception {
        Activity selfie = openSelfie();
        Camera camera = (Camera) field(selfie, "mCamera");
        assertEquals("auto", camera.getParameters().getFlashMode());
        selfie.findViewById(R.id.ivFlash).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        selfie.findViewById(R.id.ivFlash).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        selfie.findViewById(R.id.ivSwitch).performClick();
        selfie.findViewById(R.id.ivCamera).performClick();
        AppHost.run(1000);
        camera = (Camera) field(selfie, "mCamera");
        selfie.findViewById(R.id.ivFlash).performClick();
        // Video mode, the second camera and flash state 2 are set by now, and all three must come
        // back when the screen opens again.
        assertEquals(2, field(selfie, "mFlashMode"));
        close(selfie);

        selfie = openSelfie();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue((Boolean) field(selfie, "mVideoMode"));
        assertEquals(2, field(selfie, "mFlashMode"));
        assertEquals("off", ((Camera) field(selfie, "mCamera")).getParameters().getFlashMode());
    }

    @Test
    public void closeStopsARecordingAndAnUnavailableCameraCloses() throws Exception {
        Activity selfie = openSelfie();
        selfie.findViewById(R.id.ivSwitch).performClick();
        device.pressButton();
        AppHost.run(500);
        assertTrue((Boolean) field(selfie, "mRecording"));
        close(selfie);
        assertTrue(!(Boolean) field(selfie, "mRecording"));

        // With the camera marked unavailable, opening must show the open-failed toast and finish
        // the activity.
        StandInCamera.unavailable = true;
        selfie = openSelfie();
        assertEquals(selfie.getString(R.string.dialog_msg_open_camera_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(selfie.isFinishing());
    }
}

/*
 * Checks SettingsActivity as reached from the main screen's drawer. Each test logs in afresh
 * through AppHost, opens a settings row and works the AlertDialog it shows. It then checks what
 * reached the device object, the preferences file, the latest toast, or the drawer after going
 * back to the main activity. Short idle and render runs of the looper let dialogs, device
 * callbacks and the drawer layout finish before anything is read.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.stubs.MaxstoneDevice;
import com.quavevia.maxstone.ui.subview.CameraTypeSelectorActivity;
import com.quavevia.maxstone.ui.subview.SettingsActivity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;
    private MaxstoneDevice device;
    private Activity main;

    private Activity openSettings() throws Exception {
        host = new AppHost();
        device = AppHost.nearbyDevice();
        main = host.login(device);
        return settingsFromDrawer();
    }

    /**
     * Opens the drawer and renders it for 500 ms before its settings row is clicked. The 100 ms
     * idle after settings starts must be enough for the rows to fill, since the first test reads
     * the name and versions at once.
     */
    private Activity settingsFromDrawer() {
        main.findViewById(R.id.tvMenu).performClick();
        AppHost.render(main, 500);
        main.findViewById(R.id.llSettings).performClick();
        Activity settings = host.startedActivity(SettingsActivity.class);
        AppHost.idle(100);
        return settings;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest AlertDialog Robolectric has seen. If the row shows no dialog, the caller
     * gets an earlier one, or null.
     */
    private static AlertDialog dialogOf(Activity settings, int row) {
        settings.findViewById(row).performClick();
        AppHost.idle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle(100);
    }

    /** Opens the altitude dialog and fills it from a GPS fix 250.5 m high. */
    private AlertDialog altitudeFromGps(Activity settings) {
        AlertDialog dialog = dialogOf(settings, R.id.llAltitudeCalibration);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAltitude(250.5);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        dialog.findViewById(R.id.btGPS).performClick();
        return dialog;
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("maxstone.spf", Context.MODE_PRIVATE);
    }

    private void rename(Activity settings, String name) {
        AlertDialog dialog = dialogOf(settings, R.id.llDeviceName);
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void settingsShowTheDeviceAndTheApp() throws Exception {
        Activity settings = openSettings();
        assertEquals("Maxstone", text(settings, R.id.tvDeviceName));
        // 1.0.3 is the device object's default firmwareVersion, read over its firmware
        // characteristic.
        assertEquals("1.0.3", text(settings, R.id.tvFirmwareVersion));
        assertEquals("1.0", text(settings, R.id.tvAppVersion));
    }

    @Test
    public void renameWritesShowsAndStoresTheName() throws Exception {
        Activity settings = openSettings();
        rename(settings, "Tripod Left");
        assertEquals("Tripod Left", device.name);
        assertEquals("Tripod Left", text(settings, R.id.tvDeviceName));
        assertEquals("Tripod Left", prefs().getString("mac" + AppHost.MAC, null));

        // A blank name and the name already set must both be skipped, so the device still has only
        // the first write.
        rename(settings, "  ");
        rename(settings, "Tripod Left");
        assertEquals(1, device.writes(Protocol.UUID_CHAR_DEVICE_NAME).size());
        // This name is 22 characters long, over twenty, so it gets an error toast and no write.
        rename(settings, "A name far over twenty");
        assertEquals("modify device name error", ShadowToast.getTextOfLatestToast());
        assertEquals(1, device.writes(Protocol.UUID_CHAR_DEVICE_NAME).size());
        // The single write holds the plain ASCII bytes of the name.
        assertEquals("Tripod Left", new String(device.writes(Protocol.UUID_CHAR_DEVICE_NAME).get(0),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void chosenUnitsReachTheDrawer() throws Exception {
        Activity settings = openSettings();
        AlertDialog dialog = dialogOf(settings, R.id.llUnitSetting);
        ((RadioButton) dialog.findViewById(R.id.rbTempF)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.rbPressMbar)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.rbAltiFt)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the altitude unit is checked in the preferences; the temperature and pressure units
        // are checked in the drawer below.
        assertEquals("FT", prefs().getString("altitude_unit", null));

        settings.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(settings, false);
        main.findViewById(R.id.tvMenu).performClick();
        AppHost.render(main, 500);
        // The drawer shows a value as separate integer and decimal views, joined here with a dot.
        // 77.14 °F matches 25.08 °C, since 25.08 × 1.8 + 32 = 77.144.
        assertEquals("77.14", text(main, R.id.tvSideMenuTemperatureInt) + "." + text(main, R.id.tvSideMenuTemperatureDecimal));
        assertEquals(main.getString(R.string.temperature_unit_f), text(main, R.id.tvSideMenuTemperatureUnit));
        assertEquals("mbar", text(main, R.id.tvSideMenuBaroUnit));
        assertEquals("FT", text(main, R.id.tvSideMenuElevationUnit));
    }

    @Test
    public void altitudeCalibrationSetsTheDrawersAltitude() throws Exception {
        Activity settings = openSettings();
        AlertDialog dialog = altitudeFromGps(settings);
        EditText altitude = dialog.findViewById(R.id.etAltitude);
        assertEquals("250.50", altitude.getText().toString());

        // Text that is not a number is refused with the input error toast, and the dialog is then
        // opened again for the next attempt.
        altitude.setText("abc");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.toast_msg_input_error), ShadowToast.getTextOfLatestToast());
        dialog = dialogOf(settings, R.id.llAltitudeCalibration);
        ((EditText) dialog.findViewById(R.id.etAltitude)).setText(" ");
        // A blank altitude stores no reference pressure at all.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("sensor_standard_pressure"));

        dialog = dialogOf(settings, R.id.llAltitudeCalibration);
        ((EditText) dialog.findViewById(R.id.etAltitude)).setText("100");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(settings, false);
        main.findViewById(R.id.tvMenu).performClick();
        AppHost.render(main, 500);
        // After calibrating at 100, the drawer's altitude reads 100 and 0 in the default unit. So
        // the calibration brings the drawer's value to the entered height.
        assertEquals("100.0", text(main, R.id.tvSideMenuElevationInt) + "." + text(main, R.id.tvSideMenuElevationDecimal));
    }

    @Test
    public void altitudeFromGpsCalibratesInALocaleWithADecimalComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is process-wide, so it is changed only inside this test and restored
        // in finally for the tests that follow in the same JVM. Under Locale.GERMANY,
        // default-locale number formatting writes a decimal comma, and the GPS-filled value must
        // still be accepted when confirmed.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity settings = openSettings();
            press(altitudeFromGps(settings), DialogInterface.BUTTON_POSITIVE);
            assertTrue(prefs().contains("sensor_standard_pressure"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cameraRowOpensTheBrandSelector() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.llCamera).performClick();
        // The selector is started for a result, so it is read from the activity's for-result
        // record.
        Intent selector = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CameraTypeSelectorActivity.class.getName(), selector.getComponent().getClassName());
    }

    @Test
    public void disconnectAfterConfirmationGoesBackToSearch() throws Exception {
        Activity settings = openSettings();
        // Cancelling the confirmation keeps the link up.
        press(dialogOf(settings, R.id.btnDisconnect), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(device.isConnected());

        press(dialogOf(settings, R.id.btnDisconnect), DialogInterface.BUTTON_POSITIVE);
        assertFalse(device.isConnected());
        // Confirming disconnects the device and removes the last login address.
        assertNull(prefs().getString("last_login_address", null));
        Intent search = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), search.getComponent().getClassName());
        // Both extras default to true here, so these checks pass only if the intent sets them to
        // false explicitly.
        assertFalse(search.getBooleanExtra("show_welcome", true));
        assertFalse(search.getBooleanExtra("auto_connect", true));
    }
}

/*
 * Robolectric tests for the way into the app and the connection's life: the search list, Bluetooth
 * enabling, first pairing with the device button, refused or stalled bonding, reconnecting to the
 * last device, link loss and alerts raised by the service in the background. Each test builds its
 * own AppHost and nearby device, often reaches a logged-in state with host.login, and then reads
 * the results. It reads the results from the app's private preferences, the shadow Bluetooth
 * adapter and GATT, the started-activity queue, the dialogs, toasts and notifications, and the
 * service's private media player.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.MaxstoneControllerAndroidBLEImpl;
import com.quavevia.maxstone.stubs.MaxstoneDevice;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private SharedPreferences prefs(AppHost host) {
        // The app's private preferences, which hold alias names under "mac" plus an address,
        // device records under "device_info@" plus an address, and last_login_address.
        return host.app.getSharedPreferences("maxstone.spf", Context.MODE_PRIVATE);
    }

    private static int imageRes(View row) {
        // Resource id the row's signal icon was created from, so tests compare drawables by
        // resource rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.ic_rssi)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deviceListShowsDevicesStrongestFirstAndRefreshes() throws Exception {
        AppHost host = new AppHost();
        // Advertises a second device besides the usual nearby one, so the list has two rows to
        // order.
        new MaxstoneDevice("C4:BE:84:00:00:02", "Maxstone", 8).advertise();
        AppHost.nearbyDevice();
        // Stores an alias under "mac" plus the MAC, so the nearby device's row must show "Tripod"
        // instead of its advertised name.
        prefs(host).edit().putString("mac" + AppHost.MAC, "Tripod").apply();
        WelcomeActivity welcome = host.startToSearchView();
        AppHost.idle(200);

        ListView list = welcome.findViewById(R.id.listView1);
        // The nearby device must be row 0 with the level-05 icon, and the other device row 1 with
        // level 03.
        assertEquals(2, list.getChildCount());
        View near = list.getChildAt(0), far = list.getChildAt(1);
        assertEquals("Tripod", ((TextView) near.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Maxstone", ((TextView) far.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(R.drawable.ic_rssilevel05, imageRes(near));
        assertEquals(R.drawable.ic_rssilevel03, imageRes(far));

        // Long-clicking a row must reveal its MAC address under the name.
        list.getOnItemLongClickListener().onItemLongClick(list, far, 1, 1);
        assertEquals(View.VISIBLE, far.findViewById(R.id.tv_mac_address).getVisibility());
        assertEquals("C4:BE:84:00:00:02", ((TextView) far.findViewById(R.id.tv_mac_address)).getText().toString());

        // After 2 s the scan has ended and refresh shows; tapping it must show the progress bar
        // and register an LE scan again.
        AppHost.idle(2000);
        TextView refresh = welcome.findViewById(R.id.tvRefresh);
        assertEquals("scan ended", View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.pbScan).getVisibility());
        assertFalse(shadowOf(host.bluetoothAdapter()).getLeScanCallbacks().isEmpty());

        welcome.findViewById(R.id.tvAbout).performClick();
        Intent about = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://www.vendor.example", about.getDataString());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        AppHost host = new AppHost();
        shadowOf(host.bluetoothAdapter()).setEnabled(false);
        Activity cancelled = host.launch();
        // With the adapter off, launching asks to enable Bluetooth after up to 5 s; cancelling
        // must finish the activity.
        AppHost.idle(5000);
        Intent ask = shadowOf(cancelled).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(cancelled).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        Activity accepted = host.launch();
        AppHost.idle(5000);
        ask = shadowOf(accepted).getNextStartedActivity();
        // The adapter is enabled before RESULT_OK is delivered, so the activity can go on to the
        // search view and start scanning.
        shadowOf(host.bluetoothAdapter()).setEnabled(true);
        shadowOf(accepted).receiveResult(ask, Activity.RESULT_OK, null);
        assertNotNull("search view", accepted.findViewById(R.id.listView1));
        assertFalse(shadowOf(host.bluetoothAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void firstPairingWaitsForTheButtonThenLogsIn() throws Exception {
        AppHost host = new AppHost();
        MaxstoneDevice device = AppHost.nearbyDevice();
        device.brand = 5;
        WelcomeActivity welcome = host.startToSearchView();
        // Taps the first row; the bonding view with pressBtn must stay until the device's button
        // is pressed.
        AppHost.tapDevice(welcome, 0);
        AppHost.idle(500);
        assertNotNull("bonding view", welcome.findViewById(R.id.pressBtn));
        device.pressButton();
        AppHost.idle(500);
        MainActivity main = host.startedActivity(MainActivity.class);
        AppHost.idle(500);

        assertNotNull(main);
        // State 4 is the state the controller reaches after a full login in these tests, also
        // checked in nextStartConnectsToTheLastDeviceByItself.
        assertEquals(4, main.getController().getState());
        assertEquals("NIKON", String.valueOf(main.getController().getDeviceInfoManager().getCameraBrand()));
        // The device record is saved as JSON with name, battery, firmware version and brand, and
        // the address is kept as last_login_address.
        String info = prefs(host).getString("device_info@" + AppHost.MAC, "");
        assertTrue(info, info.contains("\"name\":\"Maxstone\"") && info.contains("\"battery\":80")
                && info.contains("\"firmwareVersion\":\"1.0.3\"") && info.contains("\"cameraBrand\":\"NIKON\""));
        assertEquals(AppHost.MAC, prefs(host).getString("last_login_address", null));
    }

    @Test
    public void cachedRecordWithAnUnknownBrandIsReadAgainFromTheDevice() throws Exception {
        AppHost host = new AppHost();
        // commit rather than apply, so the record is written before login reads it; its unknown
        // brand string must be replaced by the device's brand 5.
        prefs(host).edit().putString("device_info@" + AppHost.MAC,
                "{\"name\":\"Maxstone\",\"battery\":80,\"cameraBrand\":\"LEICA\"}").commit();
        MaxstoneDevice device = AppHost.nearbyDevice();
        device.brand = 5;
        MainActivity main = host.login(device);
        assertEquals("NIKON", String.valueOf(main.getController().getDeviceInfoManager().getCameraBrand()));
    }

    @Test
    public void linkLostWithAnErrorStatusIsClosed() throws Exception {
        AppHost host = new AppHost();
        host.login(AppHost.nearbyDevice());
        MaxstoneControllerAndroidBLEImpl controller = (MaxstoneControllerAndroidBLEImpl) ControlService.getController();
        BluetoothGatt gatt = controller.getBtGatt();
        // The phone's stack reports the lost link with its common error status 133.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        AppHost.idle(200);
        assertEquals(MaxstoneController.CONTROLLER_STATE_DISCONNECT, controller.getState());
        // The controller must move to the disconnect state and close the GATT.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void nextStartConnectsToTheLastDeviceByItself() throws Exception {
        AppHost host = new AppHost();
        MaxstoneDevice device = AppHost.nearbyDevice();
        host.login(device);
        // The app goes to the background and the link drops before the next launch, which must
        // reconnect to the last device by itself.
        host.background();
        device.loseLink();
        AppHost.idle(1000);

        WelcomeActivity welcome = (WelcomeActivity) host.launch();
        AppHost.idle(3000);
        // No bonding view is expected, because the device was paired in the earlier login.
        assertNull("no bonding view", welcome.findViewById(R.id.pressBtn));
        assertNotNull(host.startedActivity(MainActivity.class));
        assertEquals(4, ControlService.getController().getState());
    }

    @Test
    public void refusedBondAndStalledPairingGoBackToSearch() throws Exception {
        AppHost host = new AppHost();
        MaxstoneDevice device = AppHost.nearbyDevice();
        device.refuseBond = true;
        WelcomeActivity welcome = host.startToSearchView();
        AppHost.tapDevice(welcome, 0);
        AppHost.idle(500);
        // A refused bond must show the bonding-failed toast and go back to the search list.
        assertEquals(welcome.getString(R.string.toast_msg_bonding_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull("search view", welcome.findViewById(R.id.listView1));

        device.refuseBond = false;
        AppHost.tapDevice(welcome, 0);
        AppHost.idle(50);
        // Stops answering 50 ms after the tap, so pairing stalls; 20 s later the timeout toast
        // must show, the search list must return, and no activity must have started.
        device.answering = false;
        AppHost.idle(20000);
        assertEquals(welcome.getString(R.string.toast_msg_bt_timeout), ShadowToast.getTextOfLatestToast());
        assertNotNull("search view", welcome.findViewById(R.id.listView1));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void linkLossInFrontShowsTheDialogThatLeadsToSearch() throws Exception {
        AppHost host = new AppHost();
        MaxstoneDevice device = AppHost.nearbyDevice();
        host.login(device);
        device.loseLink();
        AppHost.idle(200);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the app in front, link loss must show the disconnect dialog and post no
        // notification.
        assertEquals(host.app.getString(R.string.dialog_msg_disconnect), shadowOf(dialog).getMessage().toString());
        assertTrue(notificationManager(host).getActiveNotifications().length == 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        Intent search = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), search.getComponent().getClassName());
        // Defaults of true are passed, so assertFalse proves both extras were set and set to
        // false.
        assertFalse(search.getBooleanExtra("show_welcome", true));
        assertFalse(search.getBooleanExtra("auto_connect", true));
    }

    @Test
    public void alertsInTheBackgroundComeFromTheService() throws Exception {
        AppHost host = new AppHost();
        MaxstoneDevice device = AppHost.nearbyDevice();
        host.login(device);
        host.background();

        // With the app in the background, a device button press must raise notification 111 and
        // the find-phone dialog.
        device.pressButton();
        AppHost.idle(200);
        assertEquals(host.app.getString(R.string.dialog_msg_find_phone),
                shadowOf(notificationManager(host)).getNotification(111).extras.getString("android.text"));
        AlertDialog findPhone = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dialog_msg_find_phone), shadowOf(findPhone).getMessage().toString());
        // The negative button must bring the app back through WelcomeActivity.
        findPhone.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        Intent show = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), show.getComponent().getClassName());

        // Link loss then reuses notification id 111 with the disconnect text, shows its dialog and
        // plays the alert sound.
        device.loseLink();
        AppHost.idle(200);
        assertEquals(host.app.getString(R.string.dialog_msg_disconnect),
                shadowOf(notificationManager(host)).getNotification(111).extras.getString("android.text"));
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dialog_msg_disconnect), shadowOf(lost).getMessage().toString());
        assertTrue("alert sound", alertSound(host).isPlaying());
    }

    @Test
    public void destroyedServiceRaisesNoMoreAlerts() throws Exception {
        AppHost host = new AppHost();
        host.login(AppHost.nearbyDevice());
        host.background();
        // Once the service is destroyed, the device-click broadcast must raise no notification.
        host.service.destroy();
        host.app.sendOrderedBroadcast(new Intent("com.quavevia.action.device.click"), null);
        AppHost.idle(200);
        assertEquals(0, notificationManager(host).getActiveNotifications().length);
    }

    private static MediaPlayer alertSound(AppHost host) throws ReflectiveOperationException {
        // Reads ControlService's private mediaPlayer field from the service instance the host
        // holds; renaming the field makes this throw NoSuchFieldException.
        Field player = ControlService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(host.service.get());
    }

    private static NotificationManager notificationManager(AppHost host) {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

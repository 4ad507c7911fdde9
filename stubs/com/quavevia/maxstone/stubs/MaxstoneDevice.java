/*
 * Plays a Bluetooth LE peripheral inside Robolectric. The constructor hooks onConnect into the
 * device shadow, and each connection rebuilds the services from GATT_TABLE and puts a Link in
 * place of the app's callback. Every read, write and descriptor write then first updates the
 * fields here, and afterwards posts the app's own callback to the main looper, where answering set
 * to false drops it. push reaches only characteristics whose notification descriptor was last
 * written with the enable value, and it stops once the link drops, because that clears gatt and
 * notifyOn. Login bonds through pressButton. Missions and sensor readings run as delayed runnables
 * on the same handler. Every write is kept per UUID for writes().
 */
package com.quavevia.maxstone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.quavevia.maxstone.core.Protocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for the Maxstone trigger, the Bluetooth LE peripheral that the app drives. It plays the
 * device through Robolectric's Bluetooth shadows: it advertises to the LE scan callbacks, offers
 * Protocol's services, characteristics and 0x2902 descriptors on connect, answers each read and
 * write with one callback posted to the main looper as a real stack does, keeps its own state and
 * pushes notifications. Its button, link loss and distance are set by the start or a test.
 */
public class MaxstoneDevice {
    /** RSSI at one metre and the path-loss exponent of the log-distance model. */
    private static final double RSSI_AT_ONE_METRE = -62, PATH_LOSS_EXPONENT = 2.5;
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    private static final UUID[][] GATT_TABLE = {
            {Protocol.UUID_SERVICE_DE00, Protocol.UUID_CHAR_CUTDOWN_SPEED, Protocol.UUID_CHAR_DEVICE_NAME,
                    Protocol.UUID_CHAR_LOGIN, Protocol.UUID_CHAR_MISSION_MODE},
            {Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_CAMERA_BRAND, Protocol.UUID_CHAR_SHUTTER,
                    Protocol.UUID_CHAR_VIDEO, Protocol.UUID_CHAR_MISSION_COMMAND,
                    Protocol.UUID_CHAR_MISSION_START_DATE, Protocol.UUID_CHAR_TASK_MODE_STOP,
                    Protocol.UUID_CHAR_TASK_COUNT_NOTIFY},
            {Protocol.UUID_SERVICE_180A, Protocol.UUID_CHAR_FIRMWARE_VERSION},
            {Protocol.UUID_SERVICE_1802, Protocol.UUID_CHAR_NOTIFY, Protocol.UUID_CHAR_SOUND},
            {Protocol.UUID_SERVICE_180F, Protocol.UUID_CHAR_BATTERY},
            {Protocol.UUID_SERVICE_SENSOR, Protocol.UUID_CHAR_SENSOR_CONTROL, Protocol.UUID_CHAR_SENSOR_CALI_T,
                    Protocol.UUID_CHAR_SENSOR_CALI_P, Protocol.UUID_CHAR_SENSOR_DATA},
    };
    private static final Set<UUID> NOTIFYING = new HashSet<>(Arrays.asList(Protocol.UUID_CHAR_NOTIFY,
            Protocol.UUID_CHAR_TASK_COUNT_NOTIFY, Protocol.UUID_CHAR_SENSOR_DATA));

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The device's own state.
    public String name;
    public int battery = 80;
    public String firmwareVersion = "1.0.3";
    /** 1-based camera brand, 0 when none is set. */
    public int brand;
    public byte missionMode = 'R';
    public byte[] missionCommand = new byte[16];
    public byte[] startDate = new byte[0];
    public long photoCount;
    public boolean beeping;
    public boolean shutterOpen;
    public boolean recording;
    /** The pressure sensor's calibration words and raw 20-bit readings: the BMP280 datasheet's sample. */
    public int[] caliT = {27504, 26435, -1000};
    public int[] caliP = {36477, -10685, 3024, 2855, 140, -7, 15500, -14600, 6000};
    public int rawTemperature = 519888;
    public int rawPressure = 415148;
    private byte[] sensorControl = new byte[2];
    private final Runnable sensorStep = this::measure;
    /** The byte of the mission mode that runs, 'R' when none does. */
    private byte runningMission = 'R';
    private final List<Runnable> missionSteps = new ArrayList<>();
    public boolean refuseBond;
    /** False once the device stops answering: its callbacks and notifications are dropped. */
    public boolean answering = true;
    private final Set<String> bondedAppIds = new HashSet<>();
    private String appIdWaitingForButton;
    private byte loginResult;
    private double distanceMetres;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<UUID> notifyOn = new HashSet<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();

    public MaxstoneDevice(String address, String name, double distanceMetres) {
        device = ShadowBluetoothDevice.newInstance(address);
        this.name = name;
        this.distanceMetres = distanceMetres;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Advertises once a second to the running LE scans while no app is connected. */
    public MaxstoneDevice advertise() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null) {
                    ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
                    for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
                        callback.onLeScan(device, rssi(), scanRecord());
                    }
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
        return this;
    }

    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(n, 0, record, 5, n.length);
        return record;
    }

    public int rssi() {
        return (int) Math.round(RSSI_AT_ONE_METRE - 10 * PATH_LOSS_EXPONENT * Math.log10(distanceMetres));
    }

    public void setDistance(double metres) {
        distanceMetres = metres;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Every value that the app wrote to a characteristic, oldest first. */
    public List<byte[]> writes(UUID characteristic) {
        return writes.getOrDefault(characteristic, new ArrayList<>());
    }

    /** The device's button: it bonds the app id that waits for it, or else it is a click. */
    public void pressButton() {
        if (gatt == null) {
            return;
        }
        if (appIdWaitingForButton != null) {
            bondedAppIds.add(appIdWaitingForButton);
            appIdWaitingForButton = null;
            loginResult = Protocol.Consts.LOGIN_BONDING_SUCCESS;
            push(Protocol.UUID_CHAR_NOTIFY, new byte[]{Protocol.Consts.LOGIN_BONDING_SUCCESS});
        } else {
            push(Protocol.UUID_CHAR_NOTIFY, new byte[]{Protocol.Consts.DEVICE_CLICK});
        }
    }

    /** The link drops, as when the device goes out of range or is switched off. */
    public void loseLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        gatt = newGatt;
        characteristics.clear();
        notifyOn.clear();
        for (UUID[] row : GATT_TABLE) {
            BluetoothGattService service = new BluetoothGattService(row[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < row.length; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(row[i],
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // Robolectric answers no read of a characteristic that has no value yet.
                c.setValue(new byte[0]);
                if (NOTIFYING.contains(row[i])) {
                    c.addDescriptor(new BluetoothGattDescriptor(Protocol.UUID_DESC_NOTIFY_SWITCH,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadow.allowCharacteristicNotification(c);
                }
                service.addCharacteristic(c);
                characteristics.put(row[i], c);
            }
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new Link(newGatt));
        shadow.notifyConnection(device.getAddress());
    }

    private void post(Runnable callback) {
        handler.post(() -> {
            if (answering) {
                callback.run();
            }
        });
    }

    /** Sends a notification when the app has switched them on for the characteristic. */
    public void push(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        if (gatt == null || c == null || !notifyOn.contains(uuid)) {
            return;
        }
        final BluetoothGatt g = gatt;
        post(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(g, c);
        });
    }

    /** The device's side of each operation; the app's callback is posted after it. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;

        Link(BluetoothGatt linkGatt) {
            this.linkGatt = linkGatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == linkGatt) {
                gatt = null;
                notifyOn.clear();
            }
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifyOn.add(uuid);
            } else {
                notifyOn.remove(uuid);
            }
            post(() -> app.onDescriptorWrite(g, d, status));
            if (Protocol.UUID_CHAR_SENSOR_DATA.equals(uuid)) {
                restartSensor();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            writes.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(value);
            post(() -> app.onCharacteristicWrite(g, c, status));
            onWrite(c.getUuid(), value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = read(c.getUuid());
            post(() -> {
                c.setValue(value);
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            onCharacteristicRead(g, c, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
            post(() -> app.onReadRemoteRssi(g, rssi(), BluetoothGatt.GATT_SUCCESS));
        }
    }

    private byte[] read(UUID uuid) {
        if (Protocol.UUID_CHAR_DEVICE_NAME.equals(uuid)) {
            return name.getBytes(StandardCharsets.US_ASCII);
        } else if (Protocol.UUID_CHAR_BATTERY.equals(uuid)) {
            return new byte[]{(byte) battery};
        } else if (Protocol.UUID_CHAR_FIRMWARE_VERSION.equals(uuid)) {
            return firmwareVersion.getBytes(StandardCharsets.US_ASCII);
        } else if (Protocol.UUID_CHAR_CAMERA_BRAND.equals(uuid)) {
            return new byte[]{(byte) brand};
        } else if (Protocol.UUID_CHAR_MISSION_MODE.equals(uuid)) {
            if (runningMission != 'R') {
                return new byte[]{runningMission};
            }
            return new byte[]{recording ? (byte) '4' : missionMode};
        } else if (Protocol.UUID_CHAR_MISSION_COMMAND.equals(uuid)) {
            return missionCommand.clone();
        } else if (Protocol.UUID_CHAR_MISSION_START_DATE.equals(uuid)) {
            return startDate.clone();
        } else if (Protocol.UUID_CHAR_TASK_COUNT_NOTIFY.equals(uuid)) {
            return littleEndian(photoCount);
        } else if (Protocol.UUID_CHAR_NOTIFY.equals(uuid)) {
            return new byte[]{loginResult};
        } else if (Protocol.UUID_CHAR_SOUND.equals(uuid)) {
            return new byte[]{(byte) (beeping ? 1 : 0)};
        } else if (Protocol.UUID_CHAR_SENSOR_CONTROL.equals(uuid)) {
            return sensorControl.clone();
        } else if (Protocol.UUID_CHAR_SENSOR_CALI_T.equals(uuid)) {
            return words(caliT);
        } else if (Protocol.UUID_CHAR_SENSOR_CALI_P.equals(uuid)) {
            return words(caliP);
        }
        return new byte[0];
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (Protocol.UUID_CHAR_LOGIN.equals(uuid)) {
            login(Arrays.toString(value));
        } else if (Protocol.UUID_CHAR_DEVICE_NAME.equals(uuid)) {
            name = new String(value, StandardCharsets.US_ASCII);
        } else if (Protocol.UUID_CHAR_CAMERA_BRAND.equals(uuid)) {
            brand = value[0];
        } else if (Protocol.UUID_CHAR_SOUND.equals(uuid)) {
            beeping = value[0] != 0;
        } else if (Protocol.UUID_CHAR_MISSION_COMMAND.equals(uuid) && value.length == 16) {
            missionCommand = value.clone();
            runMission(value);
        } else if (Protocol.UUID_CHAR_MISSION_START_DATE.equals(uuid)) {
            startDate = value.clone();
        } else if (Protocol.UUID_CHAR_TASK_MODE_STOP.equals(uuid) && value[0] == 0x4B) {
            endMission();
        } else if (Protocol.UUID_CHAR_SHUTTER.equals(uuid) && value.length == 1 && value[0] == 1) {
            shutterOpen = !shutterOpen;
        } else if (Protocol.UUID_CHAR_VIDEO.equals(uuid)) {
            recording = !recording;
        } else if (Protocol.UUID_CHAR_SENSOR_CONTROL.equals(uuid) && value.length == 2) {
            sensorControl = value.clone();
            restartSensor();
        }
    }

    /** The standby code of the sensor's control: 1 is one minute, 6 four seconds. */
    public int sensorStandby() {
        return (sensorControl[0] >> 5) & 0x07;
    }

    private void restartSensor() {
        handler.removeCallbacks(sensorStep);
        measure();
    }

    /** In normal mode, with its notifications on, the sensor sends a reading after each standby. */
    private void measure() {
        boolean normalMode = (sensorControl[1] & 0x03) == 0x03;
        if (gatt == null || !normalMode || !notifyOn.contains(Protocol.UUID_CHAR_SENSOR_DATA)) {
            return;
        }
        int t = rawTemperature << 4, p = rawPressure << 4;
        push(Protocol.UUID_CHAR_SENSOR_DATA, new byte[]{(byte) (t >> 16), (byte) (t >> 8), (byte) t,
                (byte) (p >> 16), (byte) (p >> 8), (byte) p});
        int standby = sensorStandby();
        handler.postDelayed(sensorStep, standby == 1 ? 60000 : standby == 6 ? 4000 : 1000);
    }

    private static byte[] words(int[] values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            out[2 * i] = (byte) (values[i] >> 8);
            out[2 * i + 1] = (byte) values[i];
        }
        return out;
    }

    /**
     * Runs a mission command: a (exposure, or the interval without bulb), f (the exposure step),
     * b (the interval) and s (the count) as the app writes them, highest byte first; id 0x31 takes
     * one photo every b ms, ids 0x30 and 0x32 open and close the shutter for each frame, which
     * counts twice.
     */
    private void runMission(byte[] cmd) {
        endMission();
        long a = bigEndian(cmd, 0, 4);
        long f = bigEndian(cmd, 4, 4);
        if ((f & 0x10000000L) != 0) {
            f = -(f & 0xFFFFFFFL);
        }
        long b = bigEndian(cmd, 8, 4);
        long s = bigEndian(cmd, 12, 2);
        int id = cmd[14];
        runningMission = (byte) ('0' + id - 0x30);
        photoCount = 0;
        long at = 0;
        for (long count = 1; count <= s; count++) {
            boolean last = count == s;
            if (id == 0x31) {
                at = (count - 1) * b;
            } else if (count % 2 == 0) {
                at += a + (count / 2 - 1) * f;
            } else if (count > 1) {
                at += b;
            }
            final long shot = count;
            Runnable step = () -> {
                photoCount = shot;
                if (last) {
                    runningMission = 'R';
                }
                push(Protocol.UUID_CHAR_TASK_COUNT_NOTIFY, littleEndian(shot));
            };
            missionSteps.add(step);
            handler.postDelayed(step, at);
        }
    }

    private void endMission() {
        for (Runnable step : missionSteps) {
            handler.removeCallbacks(step);
        }
        missionSteps.clear();
        runningMission = 'R';
    }

    private static long bigEndian(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private void login(String appId) {
        if (refuseBond) {
            loginResult = Protocol.Consts.LOGIN_BONDING_FAIL;
        } else if (bondedAppIds.contains(appId)) {
            loginResult = Protocol.Consts.LOGIN_PASS;
        } else {
            loginResult = Protocol.Consts.LOGIN_NO_RECORD;
            appIdWaitingForButton = appId;
        }
        push(Protocol.UUID_CHAR_NOTIFY, new byte[]{loginResult});
    }

    static byte[] littleEndian(long value) {
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }
}

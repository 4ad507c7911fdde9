/*
 * Turns the Android GATT callbacks of one connection into controller state changes, broadcasts
 * sent through the controller's service, and updates to its device-info, mission and sensor
 * managers. Login follows a fixed chain: a successful connect starts service discovery, discovery
 * asks for notifications on the notify characteristic and writes the app id to the login
 * characteristic, the write's completion broadcasts and starts a timing clock, and the device's
 * answer then arrives on the notify characteristic as a notification or a read. After a successful
 * read, characteristic write or descriptor callback, BtUtils.finishOperation is called with the
 * characteristic or descriptor uuid. Service discovery, reliable-write and RSSI callbacks call
 * BtUtils.tryAct instead.
 */
package com.quavevia.maxstone.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.Utils;

import java.util.Arrays;
import java.util.UUID;

public class GattCallback extends BluetoothGattCallback {
    private static final String TAG = "GattCallBack";

    /**
     * The controller whose service and managers every callback uses; it is set only by the
     * constructor and never checked for null, so it must be non-null from construction on.
     */
    MaxstoneControllerAndroidBLEImpl controller;

    public GattCallback(MaxstoneControllerAndroidBLEImpl controller) {
        this.controller = controller;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.v(TAG, "onConnectionStateChange,status:" + status + ",newState:"
                + newState);
        // Any failed status counts as a disconnect whatever newState says, so receivers of the
        // ordered disconnected broadcast also see connection errors, and the gatt is closed.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Utils.reportErrorGattStatusCode(status);
            controller
                    .setControllerState(MaxstoneController.CONTROLLER_STATE_DISCONNECT);
            controller.getService().sendOrderedBroadcast(
                    new Intent(Protocol.Action.BT_DISCONNECTED), null);
            gatt.close();
            return;
        }
        // Only connected and disconnected are handled; any other successful state change, such as
        // connecting, does nothing.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                // The pairing broadcast goes out before the state becomes CONNECTED.
                controller.getService().sendBroadcast(
                        new Intent(Protocol.Action.PAIRING_CONNECTED));
                controller
                        .setControllerState(MaxstoneController.CONTROLLER_STATE_CONNECTED);
                // Starts the clock labelled CONNECTED->WRITE_APPID, which onCharacteristicWrite
                // reads with the same label once the app id write completes.
                Utils.setClock("CONNECTED->WRITE_APPID");
                // A false return means discovery did not start, so onServicesDiscovered and the
                // login chain after it will not follow for this connection; that case is only
                // logged.
                boolean ret = gatt.discoverServices();
                if (!ret) {
                    Log.e(TAG, "start discoverServices failed");
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                controller
                        .setControllerState(MaxstoneController.CONTROLLER_STATE_DISCONNECT);
                controller.getService().sendOrderedBroadcast(
                        new Intent(Protocol.Action.BT_DISCONNECTED),
                        null);
                // close releases this BluetoothGatt client, so any later connection needs a new
                // one.
                gatt.close();
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.v(TAG, "onServicesDiscovered,status:" + status);
        // On failure neither the notify request nor the login write is made, and tryAct is not
        // called.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Utils.reportErrorGattStatusCode(status);
            return;
        }
        controller.getService().sendBroadcast(
                new Intent(Protocol.Action.PAIRING_SERVICES_DISCOVERED));

        // Both requests are made before BtUtils.tryAct runs, so the notify subscription is asked
        // for ahead of the app id write whose answer comes back on that same characteristic. Their
        // results are only logged, and login is still tried if enabling notify fails.
        boolean r = BtUtils.enableNotify(Protocol.UUID_SERVICE_1802,
                Protocol.UUID_CHAR_NOTIFY);
        if (!r) {
            Log.e(TAG, "enable notify error");
        }

        // log in by writing the app id
        r = BtUtils.writeGatt(Protocol.UUID_SERVICE_DE00,
                Protocol.UUID_CHAR_LOGIN, controller.getAppId());
        if (!r) {
            Log.w(TAG, "write logging appid error");
        }
        // Called once after both requests above are made, whether or not they returned true.
        BtUtils.tryAct();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.v(TAG, "onCharacteristicRead,status:" + status + ",characteristic["
                + characteristic.getUuid() + "]:"
                + Arrays.toString(characteristic.getValue()));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Utils.reportErrorGattStatusCode(status);
            return;
        }
        // The branches below dispatch on the characteristic uuid; a uuid that matches none of them
        // is only logged, and it still reaches finishOperation at the end.
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        if (Protocol.UUID_CHAR_DEVICE_NAME.equals(uuid)) {
            String name = Utils.bytesToString(data);
            controller.getDeviceInfoManager().setName(name);
            Log.v(TAG, "Get Device Name:" + name + ",length:"
                    + name.length());
        } else if (Protocol.UUID_CHAR_MISSION_MODE.equals(uuid)) {
            // valueOf(byte) reports both '0' and '1' as TIMELAPSE and returns null for a byte that
            // matches no mode, and that null is passed on to updateMode. An empty value throws at
            // data[0].
            MaxstoneController.MissionMode missionMode = MaxstoneController.MissionMode.valueOf(data[0]);
            controller.getMissionManager().updateMode(missionMode);
            Log.v(TAG, "Get Task STATE:" + missionMode);
        } else if (Protocol.UUID_CHAR_BATTERY.equals(uuid)) {
            // Java bytes are signed, so a raw value above 127 arrives negative; for example 0xC8
            // is passed as -56.
            byte v = data[0];
            controller.getDeviceInfoManager().setBattery(v);
            Log.v(TAG, "Get Device Battery:" + v);
        } else if (Protocol.UUID_CHAR_FIRMWARE_VERSION.equals(uuid)) {
            String ver = Utils.bytesToString(data);
            controller.getDeviceInfoManager().setFirmwareVersion(ver);
            Log.v(TAG, "Get Firmware Version:" + ver);
        } else if (Protocol.UUID_CHAR_CAMERA_BRAND.equals(uuid)) {
            // The signed byte maps to a CameraBrand by position: for example 5 gives values()[4],
            // which is NIKON, and 1 gives SONY. Eight brands exist, so 0, negative bytes and
            // anything above 8 are only logged, and the current brand stays as it was.
            int brand = data[0];
            if (brand >= 1 && brand <= 8) {
                MaxstoneController.CameraBrand newCameraBrand = MaxstoneController.CameraBrand
                        .values()[brand - 1];
                controller.setCameraBrand(newCameraBrand);
                Log.v(TAG, "Get Camera Type:" + newCameraBrand
                        + ",BrandNumber:" + brand);
            } else {
                Log.e(TAG, "Error Camera Brand No:" + brand);
            }
        } else if (Protocol.UUID_CHAR_MISSION_START_DATE.equals(uuid)) {
            long start = Utils.convertTaskTime(data);
            Log.v(TAG, "task start time:" + start);
            controller.getMissionManager().setStartTime(start);
        } else if (Protocol.UUID_CHAR_MISSION_COMMAND.equals(uuid)) {
            MissionManager.MissionCommand missionCommand = MissionManager.MissionCommand.valueOf(data);
            controller.getMissionManager().setMissionCommand(missionCommand);
            Log.v(TAG, "read mission command:" + missionCommand);
        } else if (Protocol.UUID_CHAR_TASK_COUNT_NOTIFY.equals(uuid)) {
            // The whole value is converted, whatever its length.
            long count = Utils.littleEndianBytesToLong(data, 0, data.length);
            controller.getMissionManager().onPhotoTakenCountNotify(count);
        } else if (Protocol.UUID_CHAR_NOTIFY.equals(uuid)) {
            // The login result can also be read directly. It is handled the same way as in
            // onCharacteristicChanged, except that a click code has no case here and falls to the
            // warning.
            int result = data[0];
            switch (result) {
                case Protocol.Consts.LOGIN_PASS:
                    Log.v(TAG, "LOGIN PASS");
                    // LOGIN_PASS and LOGIN_BONDING_SUCCESS both end in loginSuccess.
                    controller.loginSuccess();
                    break;
                case Protocol.Consts.LOGIN_NO_RECORD:
                    Log.v(TAG, "LOGIN.NO_RECORD");
                    // No record for this app id moves the controller to LOGGING rather than LOGIN,
                    // and the broadcast tells pairing receivers about it.
                    controller
                            .setControllerState(MaxstoneController.CONTROLLER_STATE_LOGGING);
                    controller.getService().sendBroadcast(
                            new Intent(Protocol.Action.PAIRING_LOGIN_NO_RECORD));
                    break;
                case Protocol.Consts.LOGIN_BONDING_SUCCESS:
                    Log.v(TAG, "LOGIN.BONDING_SUCCESS");
                    controller.loginSuccess();
                    break;
                case Protocol.Consts.LOGIN_BONDING_FAIL:
                    Log.v(TAG, "LOGIN.BONDING_FAIL");
                    // The bonding failure is only broadcast; the controller state is left
                    // unchanged.
                    controller.getService().sendBroadcast(
                            new Intent(Protocol.Action.PAIRING_LOGIN_BONDING_FAIL));
                    break;
                default:
                    Log.w(TAG, "UNKNOWN logging result:" + result);
                    break;
            }
        } else if (Protocol.UUID_CHAR_SENSOR_CONTROL.equals(uuid)) {
            controller.getSensorManager().setControl(data);
        } else if (Protocol.UUID_CHAR_SENSOR_CALI_T.equals(uuid)) {
            controller.getSensorManager().setCaliT(data);
        } else if (Protocol.UUID_CHAR_SENSOR_CALI_P.equals(uuid)) {
            controller.getSensorManager().setCaliP(data);
        }
        BtUtils.finishOperation(uuid);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.v(TAG, "onCharacteristicWrite,status:" + status + ",characteristic["
                + characteristic.getUuid() + "]:"
                + Arrays.toString(characteristic.getValue()));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Utils.reportErrorGattStatusCode(status);
            return;
        }
        UUID uuid = characteristic.getUuid();
        // Completion of the app id write closes the CONNECTED->WRITE_APPID span and opens
        // WRITE_APPID->RESPONSE, which the next notify-characteristic notification reads.
        if (Protocol.UUID_CHAR_LOGIN.equals(uuid)) {
            controller.getService().sendBroadcast(
                    new Intent(Protocol.Action.PAIRING_APPID_WROTE));
            Utils.readClock("CONNECTED->WRITE_APPID");
            Utils.setClock("WRITE_APPID->RESPONSE");
        } else if (Protocol.UUID_CHAR_MISSION_COMMAND.equals(uuid)
                || Protocol.UUID_CHAR_SHUTTER.equals(uuid)
                || Protocol.UUID_CHAR_VIDEO.equals(uuid)) {
            // A completed write to the mission command, shutter or video characteristic counts as
            // a mission start. The time recorded is this phone's clock when the write was
            // acknowledged.
            controller.getMissionManager().onMissionStart(System.currentTimeMillis());
        }
        BtUtils.finishOperation(uuid);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Notifications are not requested operations, so unlike the read and write callbacks this
        // one calls neither finishOperation nor tryAct.
        super.onCharacteristicChanged(gatt, characteristic);
        Log.v(TAG, "onCharacteristicChanged,characteristic["
                + characteristic.getUuid() + "]:"
                + Arrays.toString(characteristic.getValue()));
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        if (Protocol.UUID_CHAR_NOTIFY.equals(uuid)) {
            // This reads the response clock on every notification on this characteristic,
            // including 0x01 clicks; a notification before the app id write's answer finds no
            // clock and is only logged.
            Utils.readClock("WRITE_APPID->RESPONSE", "RESPONSE");
            int result = data[0];
            switch (result) {
                case Protocol.Consts.DEVICE_CLICK:
                    // The click is sent as an ordered broadcast, so receivers get it one at a time
                    // in priority order and any one of them can stop it.
                    controller.getService().sendOrderedBroadcast(
                            new Intent(Protocol.Action.DEVICE_CLICK),
                            null);
                    break;
                case Protocol.Consts.LOGIN_PASS:
                    Log.v(TAG, "LOGIN PASS");
                    controller.loginSuccess();
                    break;
                case Protocol.Consts.LOGIN_NO_RECORD:
                    Log.v(TAG, "LOGIN.NO_RECORD");
                    controller
                            .setControllerState(MaxstoneController.CONTROLLER_STATE_LOGGING);
                    controller.getService().sendBroadcast(
                            new Intent(Protocol.Action.PAIRING_LOGIN_NO_RECORD));
                    break;
                case Protocol.Consts.LOGIN_BONDING_SUCCESS:
                    Log.v(TAG, "LOGIN.BONDING_SUCCESS");
                    controller.loginSuccess();
                    break;
                case Protocol.Consts.LOGIN_BONDING_FAIL:
                    Log.v(TAG, "LOGIN.BONDING_FAIL");
                    controller.getService().sendBroadcast(
                            new Intent(Protocol.Action.PAIRING_LOGIN_BONDING_FAIL));
                    break;
                default:
                    Log.w(TAG, "UNKNOWN logging result:" + result);
                    break;
            }
        } else if (Protocol.UUID_CHAR_TASK_COUNT_NOTIFY.equals(uuid)) {
            // Same conversion as the read path: the whole value is taken as the photo count.
            controller.getMissionManager().onPhotoTakenCountNotify(
                    Utils.littleEndianBytesToLong(data, 0, data.length));
        } else if (Protocol.UUID_CHAR_SENSOR_DATA.equals(uuid)) {
            controller.getSensorManager().updateData(data);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        Log.v(TAG, "onDescriptorRead, status:" + status + ",descriptor["
                + descriptor.getUuid() + "]::"
                + Arrays.toString(descriptor.getValue()));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Utils.reportErrorGattStatusCode(status);
            return;
        }
        UUID uuid = descriptor.getUuid();
        // Finishing uses the descriptor's own uuid, not the uuid of its characteristic.
        BtUtils.finishOperation(uuid);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.v(TAG, "onDescriptorWrite, status:" + status + ",descriptor["
                + descriptor.getUuid() + "]::"
                + Arrays.toString(descriptor.getValue()));
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Utils.reportErrorGattStatusCode(status);
            return;
        }
        UUID uuid = descriptor.getUuid();
        // Which listener learns about the enabled notification depends on the descriptor's
        // characteristic: the mission manager for the photo count, a pairing broadcast for the
        // login notify characteristic, and the sensor manager for sensor data. Any other
        // characteristic only gets the log line.
        if (Protocol.UUID_DESC_NOTIFY_SWITCH.equals(uuid)) {
            Log.v(TAG, "notify switch opened.");
            UUID charUuid = descriptor.getCharacteristic().getUuid();
            if (Protocol.UUID_CHAR_TASK_COUNT_NOTIFY.equals(charUuid)) {
                controller.getMissionManager().onNotifyEnabled();
            } else if (Protocol.UUID_CHAR_NOTIFY.equals(charUuid)) {
                controller.getService().sendBroadcast(
                        new Intent(Protocol.Action.PAIRING_NOTIFY_ENABLED));
            } else if (Protocol.UUID_CHAR_SENSOR_DATA.equals(charUuid)) {
                controller.getSensorManager().onDataNotifyEnabled();
            }
        }
        // Reached for every successful descriptor write, switch descriptor or not.
        BtUtils.finishOperation(uuid);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        Log.v(TAG, "onReliableWriteCompleted, status:" + status);
        // tryAct runs whatever the status is.
        BtUtils.tryAct();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        Log.v(TAG, "onReadRemoteRssi, status:" + status + ",rssi:" + rssi);

        // The status is not checked, so the broadcast carries the reported rssi value whatever the
        // status is, and tryAct follows.
        Intent intent = new Intent(Protocol.Action.RSSI_UPDATE);
        intent.putExtra(Protocol.BroadcastExtra.RSSI, rssi);
        controller.getService().sendBroadcast(intent);
        BtUtils.tryAct();
    }

}

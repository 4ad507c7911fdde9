package com.quavevia.maxstone.core;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Controller states run from 0 to 4 in connection order, from disconnected through to logged in.
 */
public interface MaxstoneController {
    int CONTROLLER_STATE_DISCONNECT = 0;
    int CONTROLLER_STATE_CONNECTING = 1;
    int CONTROLLER_STATE_CONNECTED = 2;
    int CONTROLLER_STATE_LOGGING = 3;
    int CONTROLLER_STATE_LOGIN = 4;


    /** 相机类型. */
    public static enum CameraBrand {
        SONY,

        CANON_DSLR,

        CANON_DC,

        PENTAX,

        NIKON,

        OLYMPUS,

        MINOLTA,

        SAMSUNG,
    }

    /** 任务模式。 */
    public static enum MissionMode {
        TIMER('T')/*定时拍摄*/,
        READY('R')/*预设参数*/,
        /**
         * Decoding '0' yields TIMELAPSE, so valueOf(byte) never returns TIMELAPSE_BULB.
         */
        TIMELAPSE_BULB('0'),
        TIMELAPSE('1'),
        BULB_AUTO('2'),
        BULB_MANUAL('3')/*手动快门*/,
        VIDEO('4')/*录像*/;

        /**
         * The mode's character as a byte; for example TIMELAPSE ('1') holds 49.
         */
        byte data;

        MissionMode(char c) {
            data = (byte) c;
        }


        /** TIMELAPSE_BULB data is reported as TIMELAPSE. */
        public static MissionMode valueOf(byte c) {
            if (TIMELAPSE_BULB.data == c) {
                return TIMELAPSE;
            }
            for (MissionMode m : values()) {
                if (m.data == c) {
                    return m;
                }
            }
            // Unknown bytes map to null, not an exception.
            return null;
        }
    }


    public static class BTDeviceWrapper {
        public int rssi;
        public BluetoothDevice device;

        public BTDeviceWrapper(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }
    }

    public static final String EXTRA_TIMELAPSE_PHOTO_COUNT = "PHOTO_COUNT";

    void connect(BluetoothDevice device);

    void disconnect();

    /**
     * Ask the controller to read a bluetooth remote device's rssi.
     *
     * @return true if the read remote device rssi command was accepted.
     */
    boolean readRssi();

    /**
     * Ask controller to start a bluetooth scan.
     *
     * @param timeout
     *         scan lasting time in milliseconds
     * @return true if the start scanner operation is accepted.
     */
    boolean scan(int timeout);

    /**
     * Try to read the login state from remote gatt server.
     */
    void readLoginState();

    int getState();

    boolean fire(int type);

    /**
     * Send start bleeping command to Bluetooth LE device.
     */
    boolean startBeep();

    /**
     * Send stop bleeping command to Bluetooth LE device.
     */
    boolean stopBeep();

    DeviceInfoManager getDeviceInfoManager();

    SensorManager getSensorManager();
    MissionManager getMissionManager();


    List<BTDeviceWrapper> getBtDeviceList();


    /**
     * 判断蓝牙设备是否处于主动断开连接的状态。
     */
    boolean isActiveDisconnect();

}

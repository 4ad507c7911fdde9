/*
 * Holds the fixed identifiers used for the BLE device and its in-app messaging. GATT service,
 * characteristic and descriptor UUIDs are 16-bit short values expanded with the standard Bluetooth
 * base UUID. Intent action strings and extra keys are used for broadcasts. Single-byte codes are
 * grouped in Consts. Everything is a compile-time constant, so nothing here holds state or needs
 * an instance.
 */
package com.quavevia.maxstone.core;

import java.util.UUID;

public class Protocol {

    //This file aims to declare all gatt action of BLE protocol

   public static final UUID UUID_SERVICE_DE00 = UUID.fromString("0000de00-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_SERVICE_CA00 = UUID.fromString("0000ca00-0000-1000-8000-00805f9b34fb");
   /**
    * 0x180A and 0x180F are the standard Device Information and Battery services, and 0x1802 is the
    * standard Immediate Alert service.
    */
   public static final UUID UUID_SERVICE_180A = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_SERVICE_1802 = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_SERVICE_180F = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
   /**
    * The sensor service with short value 0xAA00; SensorManager addresses the control, both
    * calibration and the data characteristics below through this service UUID.
    */
   public static final UUID UUID_SERVICE_SENSOR = UUID.fromString("0000aa00-0000-1000-8000-00805f9b34fb");

   /**
    * SensorManager writes the two-byte SensorCommand to this characteristic to set mode,
    * oversampling, filter and standby.
    */
   public static final UUID UUID_CHAR_SENSOR_CONTROL = UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb");

   /**
    * Read-only coefficient blocks: the temperature block needs at least 6 bytes and the pressure
    * block at least 18, as checked in SensorManager.
    */
   public static final UUID UUID_CHAR_SENSOR_CALI_T = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_SENSOR_CALI_P = UUID.fromString("0000aa03-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_SENSOR_DATA = UUID.fromString("0000aa04-0000-1000-8000-00805f9b34fb");

   /**
    * 0x2902 is the standard Client Characteristic Configuration descriptor, whose value switches
    * notifications or indications on and off.
    */
   public static final UUID UUID_DESC_NOTIFY_SWITCH = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_NOTIFY = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb");
   /**
    * 0x2A19 (Battery Level), 0x2A26 (Firmware Revision String) and 0x2A06 (Alert Level) are
    * standard Bluetooth characteristic short values.
    */
   public static final UUID UUID_CHAR_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_MISSION_MODE = UUID.fromString("0000de04-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_SOUND = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_CAMERA_BRAND = UUID.fromString("0000ca01-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_SHUTTER = UUID.fromString("0000ca02-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_VIDEO = UUID.fromString("0000ca03-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_MISSION_COMMAND = UUID.fromString("0000ca04-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_MISSION_START_DATE = UUID.fromString("0000ca05-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_TASK_MODE_STOP = UUID.fromString("0000ca06-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_TASK_COUNT_NOTIFY = UUID.fromString("0000ca07-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_CUTDOWN_SPEED = UUID.fromString("0000de01-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_DEVICE_NAME = UUID.fromString("0000de02-0000-1000-8000-00805f9b34fb");
   public static final UUID UUID_CHAR_LOGIN = UUID.fromString("0000de03-0000-1000-8000-00805f9b34fb");

    /**
     * Keys for extras put on broadcast intents, such as the device and its signal strength.
     */
    public static final class BroadcastExtra {
        public static final String DEVICE = "maxstone.device";
        public static final String RSSI ="rssi";
    }

    /**
     * Action strings for broadcast intents; each value is distinct, so a receiver filtering on one
     * action never matches another.
     */
    public static final class Action {
        public static final String BT_DEVICE_FOUND = "com.quavevia.action.found.device";
        public static final String BT_STOP_SCAN = "com.quavevia.action.scan.stop";
        public static final String BT_DISCONNECTED = "com.quavevia.action.disconnected";
        public static final String PAIRING_SERVICES_DISCOVERED = "com.quavevia.action.pairing.discover.services";
        public static final String PAIRING_NOTIFY_ENABLED = "com.quavevia.action.pairing.notify.enabled";
        public static final String PAIRING_APPID_WROTE = "com.quavevia.action.pairing.appid.wrote";
        public static final String PAIRING_LOGIN_BONDING_FAIL = "com.quavevia.action.login.bonding.failed";
        public static final String PAIRING_LOGIN_PASS = "com.quavevia.action.login.pass";
        public static final String PAIRING_LOGIN_NO_RECORD  ="com.quavevia.action.login.no.record";
        public static final String PAIRING_CONNECTED  = "com.quavevia.action.pairing.connected";

        public static final String CAMERA_BRAND_CHANGED  ="com.quavevia.action.camera.brand.changed";
        /**
         * SensorManager.updateData broadcasts this action with no extras, so receivers read the
         * new values through the getters.
         */
        public static final String SENSOR_UPDATE  = "com.quavevia.action.sensor.update";
        public static final String RSSI_UPDATE  = "com.quavevia.action.rssi.update";
        public static final String DEVICE_CLICK  = "com.quavevia.action.device.click";

        public static final String TASK_PHOTO_COUNT = "com.quavevia.action.timelapse.photo.count";
    }

    /**
     * Byte codes under Consts: one for a click and four for login outcomes. Being constant
     * expressions, they can be read as Protocol.Consts.X without an enclosing Protocol instance.
     */
    public class Consts {
        public static final byte DEVICE_CLICK = 0x01;
        public static final byte LOGIN_PASS = 0x08;
        public static final byte LOGIN_NO_RECORD  =0x09;
        public static final byte LOGIN_BONDING_SUCCESS = 0x0A;
        public static final byte LOGIN_BONDING_FAIL = 0x0B;
    }
}

/*
 * Reads a barometric sensor over BLE and turns its raw readings into temperature, pressure and
 * altitude. readCalibration loads the 3 temperature and 9 pressure coefficients from storage keyed
 * by device address, or requests GATT reads whose results setCaliT/setCaliP parse and store. start
 * writes a two-byte SensorCommand and enables data notifications; each data packet passed to
 * updateData is converted with integer compensation and announced by a SENSOR_UPDATE broadcast.
 * Both coefficient arrays must be set before updateData runs, and altitude depends on a reference
 * pressure that calibrateAltitude can reset.
 */
package com.quavevia.maxstone.core;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.Utils;

import java.util.Arrays;

public class SensorManager {
    private static final String TAG = "SensorManager";
    /**
     * Fallback reference pressure for the altitude formula when no calibrated value is stored.
     */
    private static final float ONE_ATMOSPHERE_PRESSURE = 101325;

    /**
     * Mode codes fill the low two bits of command byte 1.
     */
    public static final byte MODE_SLEEP = 0x00;
    public static final byte MODE_FORCED = 0x01;
    public static final byte MODE_NORMAL = 0x03;

    /**
     * Three-bit codes packed by SensorCommand.toBytes: start uses 1 for both oversampling fields
     * and 0 for the filter, and slowDown and start pick the standby code.
     */
    private static byte OVER_SAMPLING = 1;
    private static byte FILTER = 0;
    private static byte STANDBY_ONE_MINUTE = 1;
    private static byte STANDBY_FOUR_SECOND = 6;

    /**
     * Null until readCalibration finds stored values or setCaliT/setCaliP parses a reply; the
     * compensation methods dereference them without checks.
     */
    private int[] caliT;
    private int[] caliP;

    /**
     * Last command built by start or parsed by setControl; slowDown edits its standby field and
     * rewrites it.
     */
    private SensorCommand cmd;
    /**
     * Both stay 0 until the first updateData; temperature is in hundredths of a degree.
     */
    int temperature;
    long pressure;

    /**
     * Set by onDataNotifyEnabled and never cleared here; it gates slowDown and resume and lets
     * start skip re-enabling notifications.
     */
    boolean notifyEnabled = false;
    /**
     * Boxed so that null means "not loaded yet" for the lazy lookup in getStandardPressure.
     */
    private Float standardPressure;

    private MaxstoneControllerAndroidBLEImpl controller;

    public SensorManager(MaxstoneControllerAndroidBLEImpl controller) {
        this.controller =controller;
    }

    /**
     * valueOf returns null for fewer than 2 bytes, leaving cmd null, which slowDown then treats as
     * nothing to rewrite.
     */
    public void setControl(byte[] value) {
        this.cmd = SensorCommand.valueOf(value);
    }

    public void setCaliT(byte[] value) {
        // Three 16-bit coefficients need 6 bytes.
        if (value.length<6) {
            Log.e(TAG,"CaliT too short");
            return;
        }
        caliT = new int[3];
        // Only the first coefficient is unsigned; the others are cast to short and sign-extended,
        // so 0xFFFE stays 65534 at index 0 but becomes -2 at index 1.
        caliT[0] = (int) Utils.bigEndianBytesToLong(value, 0, 2);
        caliT[1] = (short)Utils.bigEndianBytesToLong(value, 2, 2);
        caliT[2] = (short)Utils.bigEndianBytesToLong(value, 4, 2);
        Log.v(TAG,"setCaliT:" + Arrays.toString(caliT));
        // The key includes the device address so each device keeps its own coefficients;
        // readCalibration reads the same key.
        String key = controller.getDeviceInfoManager().getAddress() + StoreKey.CALI_T;
        StorageUtils.storeIntArray(key,caliT);
    }

    public void setCaliP(byte[] value) {
        // Nine 16-bit coefficients need 18 bytes; caliP[0] is unsigned and caliP[1..8] signed, as
        // in setCaliT.
        if (value.length<18) {
            Log.e(TAG,"CaliP too short");
            return;
        }

        caliP = new int[9];
        caliP[0] = (int) Utils.bigEndianBytesToLong(value, 0, 2);
        for (int i=1; i<9; i++)
            caliP[i] = (short)Utils.bigEndianBytesToLong(value,i*2,2);
        Log.v(TAG,"setCaliP:" + Arrays.toString(caliP));
        String key = controller.getDeviceInfoManager().getAddress() + StoreKey.CALI_P;
        StorageUtils.storeIntArray(key,caliP);
    }

    public void updateData(byte[] value) {
        // Three bytes per reading shifted right by 4 leave 20-bit raw values; value needs at least
        // 6 bytes.
        int rawT = (int) Utils.bigEndianBytesToLong(value, 0, 3) >> 4;
        int rawP = (int) Utils.bigEndianBytesToLong(value, 3, 3) >> 4;
        // t_fine feeds both the temperature and the pressure calculation, so it is computed once
        // first.
        int t_fine = calcTFine(rawT);
        temperature = calcTemperature(t_fine);
        pressure = calcPressure(t_fine,rawP);
        controller.getService().sendBroadcast(new Intent(Protocol.Action.SENSOR_UPDATE));
    }

    // integer pressure compensation from the raw reading and the caliP coefficients
    private long calcPressure(int t_fine, int rawP) {
        int x1 = (t_fine >> 1) - 64000;
        int x2 = ((x1 >> 2) * (x1 >> 2) >> 11) * caliP[5];
        x2 = x2 + (x1 * caliP[4] << 1);
        x2 = (x2 >> 2) + (caliP[3] << 16);
        x1 = ((((x1 >> 2) * (x1 >> 2) >> 13) * (caliP[2]) >> 3) + ((caliP[1] * x1) >> 1)) >> 18;
        x1 = ((32768 + x1) * (caliP[0])) >> 15;
        // A zero divisor makes the method return 0 before the division; calibrateAltitude treats
        // pressure 0 as invalid.
        if (x1 == 0)
            return 0;

        // u32 and s32 emulate unsigned and signed 32-bit C arithmetic inside Java longs.
        long p = u32((1048576L-rawP-(x2>>12))*3125L);
        // Below 2^31, p can be doubled before dividing without passing 32 bits; otherwise it is
        // divided first and then doubled, losing a little precision.
        if (p < 0x80000000L) {
            p = (u32(p << 1) / u32(x1));
        } else
            p = u32((p / u32(x1) * 2));

        // A final correction built from caliP[6..8] is added to p after a right shift by 4.
        x1 = (int) (caliP[8] * (((p >> 3) * (p >> 3)) >> 13)) >> 12;
        x2 = s32(p >> 2) * (caliP[7]) >> 13;
        return u32(s32(p) + ((x1 + x2 + caliP[6]) >> 4));
    }

    /**
     * Maps an unsigned 32-bit value back to signed, e.g. 4294967295 becomes -1; smaller values are
     * unchanged.
     */
    private int s32(long value) {
        return (int) (value > Integer.MAX_VALUE ? value - (1L << 32) : value);
    }

    /**
     * Keeps the low 32 bits as unsigned, e.g. -1 becomes 4294967295 and 2^32+5 becomes 5.
     */
    private long u32(long value) {
        long v = (int) (value);
        return v < 0 ? v + (1L << 32) : v;
    }

    private int calcTFine(int rawT) {
        int x1 = (((rawT >> 3) - (caliT[0] << 1)) * (caliT[1])) >> 11;
        int x2 = (((rawT >> 4) - (caliT[0])) * ((rawT >> 4) - (caliT[0])) >> 12)
                * (caliT[2]) >> 14;
        return x1 + x2;
    }
    private int calcTemperature(int fine) {
        // Scales by 5/256 with rounding, e.g. fine 128000 gives (640000+128)>>8 = 2500, i.e. 25.00
        // degrees.
        return (fine * 5 + 128) >> 8;
    }

    public int getTemperature(String tUnit) {
        // A null unit or any unit containing "C" returns the stored value. Otherwise it converts
        // the hundredths, e.g. 2500 becomes 7700.
        if (tUnit==null || tUnit.contains("C"))
            return temperature;
        else
            return  (int)(temperature*9.0/5 +3200);
    }

    /**
     * The unit argument is ignored.
     */
    public long getPressure(String pUnit) {
        return pressure;
    }

    //stand by down to one minute for power saving
    public boolean slowDown() {
        // Only rewrites the command when one exists and notifications are on; otherwise it returns
        // true without writing.
        if (cmd!=null && notifyEnabled) {
            cmd.t_sb = STANDBY_ONE_MINUTE;
            if (!BtUtils.writeGatt(Protocol.UUID_SERVICE_SENSOR,Protocol.UUID_CHAR_SENSOR_CONTROL,cmd.toBytes())){
                return false;
            }
        }
        return true;
    }

    public void onDataNotifyEnabled() {
        Log.v(TAG, "onDataNotifyEnabled");
        notifyEnabled = true;
    }

    /**
     * Computes 44338 × (1 − (p/p0)^(1/5.255)), where p0 comes from getStandardPressure; p equal to
     * p0 gives 0 m, and 3.28 converts metres to feet.
     */
    public double getAltitude(String aUnit) {
        //default metre, others foot
        double result =  44338.0 * (1.0 - Math.pow(pressure/getStandardPressure(),1.0/5.255));
        if (aUnit == null || TextUtils.equals(aUnit,"M")) {
            return result;
        }
        return result*3.28;
    }

    private float getStandardPressure() {
        if (standardPressure==null) {
            standardPressure = StorageUtils.getFloatValue(StoreKey.STANDARD_PRESSURE);

            if (standardPressure ==null) {
                //default
                standardPressure = ONE_ATMOSPHERE_PRESSURE;
            }
        }
        return standardPressure;
    }

    //base is metre
    public void calibrateAltitude(Double actualAltitude) {
        // Inverts the altitude formula as p0 = p / (1 − h/44338)^5.255, so the current pressure
        // then maps to actualAltitude; h = 0 makes p0 equal the current pressure. The stored key
        // has no address, so all devices share it.
        if (actualAltitude!=null) {
            if (pressure==0) {
                Log.w(TAG,"pressure is invalid");
            } else {
                standardPressure = (float)(pressure / Math.pow((1.0 - (actualAltitude / 44338)), 5.255));
                StorageUtils.store(StoreKey.STANDARD_PRESSURE,standardPressure);
            }
        }
    }

    public boolean start() {
        cmd = new SensorCommand(MODE_NORMAL, OVER_SAMPLING,OVER_SAMPLING,FILTER,STANDBY_FOUR_SECOND);
        Log.d(TAG,"CMD="+ Utils.bytesToHexString(cmd.toBytes())+cmd.toString());
        // preCommand returns the bytes of cmd at the moment it is called, or null if cmd has since
        // become null.
        if (!BtUtils.writeGatt(Protocol.UUID_SERVICE_SENSOR,Protocol.UUID_CHAR_SENSOR_CONTROL,new BtTrigger() {
            @Override
            public byte[] preCommand() {
                if (cmd !=null){
                    return cmd.toBytes();
                }
                return null;
            }

            @Override
            public void postCommand() {
            }
        })) {
            return  false;
        }
        // Notifications are requested only when onDataNotifyEnabled has not yet run.
        return notifyEnabled || BtUtils.enableNotify(Protocol.UUID_SERVICE_SENSOR,Protocol.UUID_CHAR_SENSOR_DATA);
    }

    /**
     * A GATT read is requested for each coefficient set missing from storage, and that array stays
     * null until setCaliT/setCaliP receives the value. A failed caliT request returns false before
     * caliP is tried.
     */
    public boolean readCalibration(String address) {
        caliT=StorageUtils.getIntArray(address + StoreKey.CALI_T);
        if (caliT == null) {
            if (!(BtUtils.readGatt(Protocol.UUID_SERVICE_SENSOR,Protocol.UUID_CHAR_SENSOR_CALI_T))) {
                return false;
            }
        } else {
            Log.v(TAG,"caliT = "+ Arrays.toString(caliT));
        }

        caliP=StorageUtils.getIntArray(address + StoreKey.CALI_P);
        if (caliP == null) {
            if (!(BtUtils.readGatt(Protocol.UUID_SERVICE_SENSOR,Protocol.UUID_CHAR_SENSOR_CALI_P))) {
                return false;
            }
        } else {
            Log.v(TAG,"caliP = "+ Arrays.toString(caliP));
        }
        return true;
    }

    public void resume() {
        // Restarts only if notifications were enabled earlier, which rebuilds the command with the
        // four-second standby.
        if (notifyEnabled) {
            start();
        }
    }

    /**
     * Byte 0 holds filter in bits 2–4 and t_sb in bits 5–7; byte 1 holds mode in bits 0–1, osrs_p
     * in bits 2–4 and osrs_t in bits 5–7.
     */
    public static class SensorCommand {
        byte mode;  //sleep, forced, normal
        byte osrs_p; //pressure over sampling
        byte osrs_t; //temperature over sampling
        byte filter;
        byte t_sb; // standby time code

        public SensorCommand(byte mode, byte osrs_p, byte osrs_t, byte filter, byte t_sb) {
            this.mode = mode;
            this.osrs_p = osrs_p;
            this.osrs_t = osrs_t;
            this.filter = filter;
            this.t_sb = t_sb;
        }

        public SensorCommand() {
        }

        public static SensorCommand valueOf(byte[] value) {
            if (value.length<2){
                return null;
            } else {
                SensorCommand cmd = new SensorCommand();
                // The masks discard sign-extension from the signed bytes; bytes after index 1 are
                // ignored.
                cmd.mode = (byte) (value[1]&0x03);
                cmd.osrs_p = (byte) ((value[1]>>2)&0x07);
                cmd.osrs_t = (byte) ((value[1]>>5)&0x07);
                cmd.filter = (byte) ((value[0]>>2)&0x07);
                cmd.t_sb = (byte) ((value[0]>>5)&0x07);
                return cmd;
            }
        }

        public byte[] toBytes() {
            byte[] ret= new byte[2];
            // For the command from start (filter 0, t_sb 6, mode 3, both oversampling 1), byte 0
            // is 6<<5 = 0xC0 and byte 1 is 3+4+32 = 0x27.
            ret[0] = (byte) (((filter & 0x07) << 2) + ((t_sb & 0x07) << 5));
            ret[1] = (byte) ((mode&0x03) + ((osrs_p&0x07) << 2) + ((osrs_t&0x07) << 5));
            return ret;
        }

        @Override
        public String toString() {
            return "SensorCommand{" +
                    "mode=" + mode +
                    ", osrs_p=" + osrs_p +
                    ", osrs_t=" + osrs_t +
                    ", filter=" + filter +
                    ", t_sb=" + t_sb +
                    '}';
        }


    }
}

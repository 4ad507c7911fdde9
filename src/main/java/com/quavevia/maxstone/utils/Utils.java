/*
 * Static helpers for the app's Bluetooth code. They derive a two-byte app id and persist it
 * through StorageUtils, pack and unpack integers as little- or big-endian byte arrays, and convert
 * timestamps to and from yyyyMMddHHmmss byte strings. They also log GATT services,
 * characteristics, descriptors and status codes. A shared static map of named start times lets
 * callers measure the time between setClock and readClock. Smaller helpers read numbers from
 * TextViews, split seconds into hours, minutes and seconds, bucket RSSI readings into distance
 * levels and cancel running AsyncTasks.
 */
package com.quavevia.maxstone.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilities for MaxStone
 */
public class Utils
{
    private static final String TAG = "Utils";
    /**
     * RSSI thresholds ordered from strongest to weakest; rssiToDistance depends on this descending
     * order to pick the first one a reading reaches.
     */
    private static int[] rssiToDistance = new int[]{-70, -74, -87, -94};

    /**
     * Returns byte number idx of i, counting from the least significant byte: for i = 0x12345678
     * and idx = 1 the value is shifted right by 8 and masked, giving 0x56.
     */
    public static byte getByteFromInt(int i, int idx)
    {
        return (byte) ((i >> 8 * idx) & 0xFF);
    }

    /**
     * Reuses the id stored under APP_ID when present, the same key getAppId uses. Otherwise it
     * picks a random value in 0..65534, stores it so later calls return the same id, and packs it
     * little-endian into one or two bytes. A stored value that is not a decimal integer makes
     * Integer.valueOf throw, and nothing here catches it.
     */
    public static byte[] getRandomAppId()
    {
        String sAppId = StorageUtils.getValue(StoreKey.APP_ID);
        int iAppId;
        if (sAppId != null)
        {
            iAppId = Integer.valueOf(sAppId);
        }
        else
        {
            iAppId = (int) (Math.random() * 65535);
            StorageUtils.store(StoreKey.APP_ID, String.valueOf(iAppId));
        }

        return Utils.toBytes(iAppId);
    }

    /**
     * Returns a two-byte little-endian id: the stored APP_ID if any, else one folded from the
     * adapter's MAC address, else a fixed fallback; any exception, including a non-numeric stored
     * value, also yields the fallback.
     */
    public static byte[] getAppId(BluetoothAdapter mBtAdapter)
    {
        byte[] appId;
        try
        {
            // a stored id takes precedence over the bt mac
            String sAppId = StorageUtils.getValue(StoreKey.APP_ID);
            if (sAppId != null)
            {
                int iAppId = Integer.valueOf(sAppId);
                appId = Utils.toBytes(iAppId, 2);
                return appId;
            }

            String btMac = mBtAdapter.getAddress();
            // Both bytes start at zero and are accumulated octet by octet; the result, fallback
            // included, is then stored as appId[0] + (appId[1] << 8) so the next call takes the
            // stored branch.
            appId = new byte[]{0, 0};
            if (btMac == null)
            {
                Log.e(TAG, "get AppID error, no bt mac.");
                appId = new byte[]{0x5b, 0x08};
            }
            else
            {
                Utils.log(btMac);
                String[] bytes = btMac.split(":");

                // Each colon-separated octet is parsed as hex and folded into both bytes; since +
                // binds tighter than &, the first byte is (appId[0] + 0x0F) & v and the second is
                // (v >> 4) & (appId[1] + 0x0F). For a first octet 0xAB starting from {0, 0},
                // appId[0] becomes 0x0F & 0xAB = 0x0B and appId[1] becomes 0x0A & 0x0F = 0x0A.
                for (String single : bytes)
                {
                    int v = Integer.parseInt(single, 16);
                    appId[0] = (byte) (appId[0] + 0x0F & v & 0xFF);
                    appId[1] = (byte) (v >> 4 & appId[1] + 0x0F & 0xFF);
                }
            }

            //store appId;
            StorageUtils.store(StoreKey.APP_ID, String.valueOf(appId[0] + (appId[1] << 8)));
        }
        catch (Exception e)
        {
            Log.e(TAG, "get AppId exception" + e);
            appId = new byte[]{0x5b, 0x08};
        }
        return appId;
    }

    /**
     * Logs only the UUIDs of every service, characteristic and descriptor the gatt currently
     * holds, nested by tab indentation.
     */
    public static void reportDetail(BluetoothGatt gatt)
    {
        Log.v(TAG, "start report services;");
        for (BluetoothGattService service : gatt.getServices())
        {
            log("SERVICE:" + service.getUuid());
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
            {
                log("\tCharacteristic:" + c.getUuid());
                for (BluetoothGattDescriptor descriptor : c.getDescriptors())
                {
                    log("\t\tDescriptor:" + descriptor.getUuid());
                }
            }
        }
    }

    /**
     * Start times in milliseconds keyed by clock name and shared by all callers; setting a name
     * again overwrites its earlier time.
     */
    public static Map<String, Long> mClock = new HashMap<String, Long>();

    public static void setClock(String clockName)
    {
        mClock.put(clockName, System.currentTimeMillis());
    }

    /**
     * The clock must have been set first: for an unknown name get returns null, and unboxing it
     * throws NullPointerException.
     */
    public static void readClock(String clockName)
    {
        long time = System.currentTimeMillis() - mClock.get(clockName);
        Log.i("CLOCK", clockName + " spend " + time);
    }

    /**
     * Logs the time from clockName to now and records now under tagName even when clockName is
     * missing, so tagName can start the next interval in a chain of calls.
     */
    public static void readClock(String clockName, String tagName)
    {
        long cur = System.currentTimeMillis();
        mClock.put(tagName, cur);
        Long start = mClock.get(clockName);
        if (start == null)
        {
            Log.w("CLOCK", "clock tag missing:" + clockName);
            return;
        }

        long time = cur - start;
        Log.i("CLOCK", String.format("[%s -> %s] cost %d ms", clockName, tagName, time));
    }

    private static final String STRING_WIDTH_OVERFLOW = "...";

    /**
     * Zero-pads to at least two digits and returns "..." when the text is longer than width: 5
     * gives "05", and 123 with width 2 gives "...".
     */
    public static String getString(long number, int width)
    {
        String ret = String.format("%02d", number);
        if (ret.length() > width)
        {
            ret = STRING_WIDTH_OVERFLOW;
        }
        return ret;
    }

    /**
     * Dumps one characteristic's UUID, permission and property bit fields, cached value and write
     * type as a single debug line; null is logged and ignored.
     */
    public static void reportDetail(BluetoothGattCharacteristic characteristic)
    {

        if (characteristic == null)
        {
            Log.d(TAG, "characteristic is null");
            return;
        }

        StringBuilder sb = new StringBuilder("---characteristic---\n");
        sb.append("[uuid=").append(characteristic.getUuid()).append("],");
        sb.append("[permission=").append(characteristic.getPermissions()).append("],");
        sb.append("[properties=").append(characteristic.getProperties()).append("],");
        sb.append("[values=").append(Arrays.toString(characteristic.getValue())).append("],");
        sb.append("[writeTpe=").append(characteristic.getWriteType()).append("].");

        Log.d(TAG, sb.toString());
    }

    /**
     * Unlike the gatt overload, this also dumps each characteristic and descriptor in full through
     * the other reportDetail overloads.
     */
    public static void reportDetail(BluetoothGattService service)
    {
        Log.v(TAG, "=============service:" + service.getUuid());
        for (BluetoothGattCharacteristic c : service.getCharacteristics())
        {
            log("\tCharacteristic:" + c.getUuid());
            reportDetail(c);
            for (BluetoothGattDescriptor descriptor : c.getDescriptors())
            {
                log("\t\tDescriptor:" + descriptor.getUuid());

                reportDetail(descriptor);
            }
        }
    }

    public static void reportDetail(BluetoothGattDescriptor descriptor)
    {
        if (descriptor == null)
        {
            Log.d(TAG, "descriptor is null");
            return;
        }

        StringBuilder sb = new StringBuilder("---descriptor---\n");

        sb.append("[uuid=").append(descriptor.getUuid()).append("],");
        sb.append("[permission=").append(descriptor.getPermissions()).append("],");
        sb.append("[values=").append(Arrays.toString(descriptor.getValue())).append("],");

        Log.d(TAG, sb.toString());
    }

    /**
     * %X formats a negative byte as its unsigned value, so {0x1A, -1} becomes "1AFF"; an empty
     * array gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    /**
     * report Error status code when read/write BluetoothGatt characteristic
     *
     * @see {@link android.bluetooth.BluetoothGatt}
     */
    public static void reportErrorGattStatusCode(int status)
    {
        // Any status not listed, GATT_SUCCESS included, is logged as UNKNOWN CODE.
        switch (status)
        {
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                Log.e(TAG, "Gatt status error:" + status + ",GATT_READ_NOT_PERMITTED: GATT read operation is not permitted");
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                Log.e(TAG, "Gatt status error:" + status + ",GATT_WRITE_NOT_PERMITTED: GATT write operation is not permitted");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                Log.e(TAG, "Gatt status error:" + status + ",:GATT_INSUFFICIENT_AUTHENTICATION: Insufficient authentication for a given operation");
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                Log.e(TAG, "Gatt status error:" + status + ",GATT_REQUEST_NOT_SUPPORTED: The given request is not supported");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                Log.e(TAG, "Gatt status error:" + status + ",:GATT_INSUFFICIENT_ENCRYPTION: Insufficient encryption for a given operation");
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                Log.e(TAG, "Gatt status error:" + status + ",GATT_INVALID_OFFSET:  A read or write operation was requested with an invalid offset");
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                Log.e(TAG, "Gatt status error:" + status + ",GATT_INVALID_ATTRIBUTE_LENGTH: A write operation exceeds the maximum length of the attribute");
                break;
            case BluetoothGatt.GATT_FAILURE:
                Log.e(TAG, "Gatt status error:" + status + ",GATT_FAILURE");
                break;
            default:
                Log.e(TAG, "Gatt status error:" + status + ",UNKNOWN CODE");
                break;
        }
    }

    /**
     * Picks the fewest bytes that hold data and packs it little-endian: 0x1234 needs 2 bytes and
     * becomes {0x34, 0x12}. Zero and negative values take the last branch and come back as the
     * single byte {0}.
     */
    public static byte[] toBytes(int data)
    {
        int len;
        if (data > 0xffffff)
            len = 4;
        else if (data > 0xffff)
            len = 3;
        else if (data > 0xff)
            len = 2;
        else
            len = 1;
        return Utils.toBytes(data, len);
    }

    /**
     * Writes the low byte first and shifts right until the value is used up, leaving unused high
     * bytes zero. If data needs more than len bytes, the error is logged and only the low len
     * bytes are kept. Non-positive data leaves every byte zero.
     */
    public static byte[] toBytes(long data, int len)
    {
        byte[] bytes = new byte[len];

        for (int i = 0; data > 0; i++)
        {
            if (i >= len)
            {
                Log.e(TAG, "toBytes Error: len is too short for data,data=" + data + ",len=" + len);
                break;
            }
            bytes[i] = (byte) (data & 0xFF);
            data = data >> 8;
        }

        return bytes;
    }

    /**
     * Returns 0 when the view or its text is null or the text is not a decimal integer, so a
     * failed read looks the same as a real zero.
     */
    public static int getInt(TextView view)
    {
        if (view == null)
        {
            Log.e(TAG, "[getInt]view is null");
            return 0;
        }
        if (view.getText() == null)
        {
            Log.e(TAG, "[getInt]view text is null");
            return 0;
        }
        int number = 0;
        String text = view.getText().toString();
        try
        {
            number = Integer.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "Get number error: text=" + text + ",view.id=" + view.getId(), e);
        }

        return number;
    }

    public static void log(String msg)
    {
        Log.d(TAG, msg);
    }

    /**
     * Copies length bytes of source into dest at start in reverse order: source {1, 2} with start
     * 3 sets dest[4] = 1 and dest[3] = 2. The size check only logs, so out-of-range arguments
     * still reach the loop and throw ArrayIndexOutOfBoundsException.
     */
    public static void setBytes(byte[] dest, byte[] source, int start, int length)
    {
        if (dest.length < start + length || source.length < length)
        {
            Log.e(TAG, "set Bits length Error");
        }

        for (int i = 0; i < length; i++)
        {

            dest[start + length - i - 1] = source[i];
        }

    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255.
     */
    public static int unsignedByte(byte b)
    {
        return b & 0xFF;
    }

    /**
     * Formats mills in the default time zone as a 14-character yyyyMMddHHmmss string and returns
     * its bytes in the default charset; convertTaskTime reads the same layout back.
     */
    public static byte[] getTaskTime(long mills)
    {
        Date date = new Date(mills);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = dateFormat.format(date);
        Log.v(TAG, "getTaskTime:" + str);
        return str.getBytes();
    }

    /**
     * Zero-pads value to at least mWidthLimit digits: 7 with width 3 gives "007"; longer values
     * are not cut.
     */
    public static String getFixedWidthString(int value, int mWidthLimit)
    {

        return String.format("%0" + mWidthLimit + "d", value);
    }

    /**
     * Starts from the last byte and shifts each earlier one in, so {0x34, 0x12} with offset 0 and
     * len 2 gives 0x1234; a len above 8 pushes the high bytes out of the long.
     */
    public static long littleEndianBytesToLong(byte[] u8Buff, int offset, int len)
    {
        long result = 0;

        for (int i = 1; i <= len; i++)
        {
            result = (result << 8) + unsignedByte(u8Buff[offset + len - i]);
        }
        return result;
    }

    /**
     * Reads bytes most significant first: {0x12, 0x34} with offset 0 and len 2 gives 0x1234.
     */
    public static long bigEndianBytesToLong(byte[] u8Buff, int offset, int len)
    {
        long result = 0;
        for (int i = 0; i < len; i++)
        {
            result = (result << 8) + unsignedByte(u8Buff[offset + i]);
        }
        return result;
    }

    /**
     * Reads the text up to the first zero byte and parses it as yyyyMMddHHmmss in the default time
     * zone; unparseable input returns the current time instead of failing.
     */
    public static long convertTaskTime(byte[] u8DateBuff)
    {
        long result = 0;
        try
        {
            String str = Utils.bytesToString(u8DateBuff);
            Log.v(TAG, "convertTaskTime, input:" + str);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = dateFormat.parse(str);
            result = date.getTime();
        }
        catch (ParseException e)
        {
            Log.e(TAG, "parse data to date error", e);
            result = System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Each byte is cast to char directly, so only values 0 to 127 map to the matching characters.
     */
    public static String bytesToString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            if(bytes[i]==0)// stop at the terminating zero
                break;
            sb.append((char) bytes[i]);
        }
        return sb.toString();
    }


    /**
     * get hour from second
     */
    public static long getHour(long second)
    {
        // Together with getMinute and getSecond this splits a duration: 3725 seconds gives 1 hour,
        // 2 minutes and 5 seconds.
        return second / 3600;
    }

    /**
     * get minute from second
     */
    public static long getMinute(long second)
    {
        return second % 3600 / 60;
    }

    /**
     * get second from second
     */
    public static long getSecond(long second)
    {
        return second % 60;
    }


    /**
     * Returns the 1-based index of the first threshold the reading reaches, or 5 when it is weaker
     * than all four: -72 fails -70 but meets -74 and gives 2, while -100 gives 5.
     */
    public static int rssiToDistance(int rssi)
    {
        for(int i=0;i< rssiToDistance.length;i++)
        {
            if(rssiToDistance[i] <= rssi)
            {
                return i+1;
            }
        }
        return rssiToDistance.length + 1;
    }


    /**
     * Returns a new reversed array and leaves source unchanged.
     */
    public static byte[] reverseBytes(byte[] source)
    {
        byte[] ret = new byte[source.length];
        for(int i=0; i< source.length;i++)
        {
            ret[i] = source[source.length - i - 1];
        }
        return ret;
    }

    /**
     * Treats latitude and longitude as plane coordinates and returns their straight-line distance
     * in the inputs' own units, or null if any input is null.
     */
    public static Double calcDist(Double lat1, Double long1,Double lat2,Double long2)
    {
        if(lat1 == null || long1 == null || lat2 == null||long2 == null)
            return null;
        else
        {
            return Math.sqrt(Math.pow(lat1-lat2, 2) + Math.pow(long1-long2, 2));
        }
    }

    /**
     * Cancels the task unless it is null or already finished; mayInterrupt is passed to cancel and
     * decides whether a running thread is interrupted.
     */
    public static void finishAsyncTask(AsyncTask<?, ?, ?> task, boolean mayInterrupt)
    {
        if(task != null && task.getStatus()!= AsyncTask.Status.FINISHED)
        {
            task.cancel(mayInterrupt);
        }
    }


}

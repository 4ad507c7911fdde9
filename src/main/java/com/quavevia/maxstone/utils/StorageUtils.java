/*
 * Stores and reads app settings in one private SharedPreferences file, which is opened lazily and
 * cached in static fields. init must run with any Context before any other method, because the
 * getters and setters dereference the preferences object. The typed getters return null when a key
 * is absent, which keeps a missing key apart from a stored false or 0. Values are written through
 * a type switch, and int arrays are kept as JSON array strings.
 */
package com.quavevia.maxstone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StorageUtils {
    private static final String TAG = "StorageUtils";
    private static final String FILE_NAME = "maxstone.spf";
    private static Context context;
    private static SharedPreferences spf;
    private static final String DEFAULT_DEVICE_NAME = "MaxStone";

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context, so a passed Activity is not retained. A null argument
            // is ignored and leaves any earlier context in place.
            StorageUtils.context = context.getApplicationContext();
        }
    }


    /**
     * Returns null before init; otherwise the file is opened once and then reused.
     */
    private static SharedPreferences getSharedPreferences() {
        if (context == null) {
            Log.e(TAG, "context is null, please init it first");
            return null;
        }
        if (spf == null) {
            spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        return spf;
    }



    public static String getValue(String key) {
        SharedPreferences spf = getSharedPreferences();
        return spf.getString(key, null);
    }

    public static Boolean getBooleanValue(String key) {
       SharedPreferences spf = getSharedPreferences();
        // contains is checked first because getBoolean alone cannot tell a stored false from a
        // missing key.
        return  spf.contains(key) ? spf.getBoolean(key, false) : null;
    }

    public static Integer getIntegerValue(String key) {
        SharedPreferences spf = getSharedPreferences();
        return spf.contains(key) ? spf.getInt(key, 0) : null;
    }

    /**
     * Device names are stored under the StoreKey.MAC prefix followed by the address, so each
     * device has its own key.
     */
    public static String getDeviceNameByMac(String mac) {
        return getValue(StoreKey.MAC + mac);
    }

    public static void storeDeviceName(String mac, String name) {
        store(StoreKey.MAC + mac, name);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background.
     */
    public static void store(String key, Object value) {
        SharedPreferences spf = getSharedPreferences();
        SharedPreferences.Editor editor = spf.edit();
        putObject(editor, key, value);
        editor.apply();
    }

    /**
     * A Double is narrowed to float. Any other type is stored as String.valueOf, so a null value
     * becomes the string "null".
     */
    private static void putObject(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            editor.putFloat(key,((Double) value).floatValue());
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
    }

    public static void store(Map<String, Object> kvs) {
        SharedPreferences spf = getSharedPreferences();
        SharedPreferences.Editor editor = spf.edit();
        for (Map.Entry<String, Object> entry : kvs.entrySet()) {
            putObject(editor, entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public static void deleteKey(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }


    /**
     * For example, a stored "[1,2,3]" gives {1, 2, 3}. A missing key or text that is not a JSON
     * int array gives null.
     */
    public static int[] getIntArray(String key) {
        String data = getValue(key);
        int[] ret = null;
        if (data == null) {
            return ret;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(data);
            ret = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                ret[i] = jsonArray.getInt(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * A null array is ignored and leaves any earlier value. {1, 2, 3} is stored as the string
     * "[1,2,3]".
     */
    public static void storeIntArray(String key, int[] data) {
        if (data == null)
            return ;
        List<Integer> listData = new ArrayList<Integer>(data.length);
        for (int i : data) {
            listData.add(i);
        }
        JSONArray jsonArray = new JSONArray(listData);
        store(key, jsonArray.toString());
    }

    public static Float getFloatValue(String key) {
        SharedPreferences spf = getSharedPreferences();
        return spf.contains(key) ? spf.getFloat(key, 0) : null;
    }

    /**
     * The value was stored as a float, so the double returned is the widened float and not the
     * original double.
     */
    public static Double getDoubleValue(String key) {
        Float ret = getFloatValue(key);
        return ret == null ? null : ret.doubleValue();
    }

}

/*
 * Caches one device's name, address, firmware version, battery level and camera brand, and mirrors
 * them to storage as a single JSON record keyed by DEVICE_INFO plus "@" plus the address. Every
 * setter except setAddress rewrites the whole record through updateStorage. The address should
 * therefore be set before the other setters or readDeviceInfo run, otherwise the key ends in
 * "@null". readDeviceInfo restores the record; if the record is missing or unparsable, it issues
 * GATT reads for all four values, and if not, it refreshes one value at random. The read and write
 * helpers only return the BtUtils result and receive no values here.
 */
package com.quavevia.maxstone.core;

import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.quavevia.maxstone.core.MaxstoneController.CameraBrand;
import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class DeviceInfoManager {
	private static final String TAG = "DeviceInfo";
	private String address;
	/**
	 * These defaults stand until a stored record or a setter replaces them.
	 */
	private String name = "MaxStone";
	private String firmwareVersion;
	private int battery = 100;
	private CameraBrand cameraBrand;

	public String getName() {
		return name;
	}

	/**
	 * The name is saved twice: in its own per-address entry and inside the JSON record.
	 */
	public void setName(String name) {
		Log.v(TAG, "setName:" + name);
		this.name = name;
		StorageUtils.storeDeviceName(address, name);
		updateStorage();
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		updateStorage();
	}

	public int getBattery() {
		return battery;
	}
	
	public void setBattery(int battery) {
		this.battery = battery;
		updateStorage();
	}
	
	/**
	 * Lazily loaded from the CAMERA_BRAND key, which is not per-address. A missing or unknown
	 * stored name returns null and leaves the field null, so the next call tries again.
	 */
	public CameraBrand getCameraBrand() {
		if(cameraBrand == null) {
			Log.v(TAG, "mCameraBrand is null");
			String cameraType = StorageUtils.getValue(StoreKey.CAMERA_BRAND);
			if(cameraType == null) return null;
			try {
				cameraBrand = CameraBrand.valueOf(cameraType);
			} catch (Exception e) {
				Log.e(TAG, "cameraType error:" + cameraType);
				return null;
			}
			
		}
		return cameraBrand;
	}

	/**
	 * The brand must be non-null, since its toString is stored under CAMERA_BRAND.
	 */
	public void setCameraBrand(CameraBrand cameraBrand) {
		this.cameraBrand = cameraBrand;
		StorageUtils.store(StoreKey.CAMERA_BRAND, cameraBrand.toString());
		updateStorage();
	}

	public boolean updateCameraBrand(String brandName) {
		CameraBrand brand;
		try {
			brand = CameraBrand.valueOf(brandName);
			// The same brand returns true without writing. Otherwise the brand is kept and stored
			// once its write is queued, as setCameraBrand keeps a brand read from the device, so
			// a failed write leaves the old brand and a retry writes again.
			if(cameraBrand == brand) return true;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException " + e);
			return false;
		}
		// The device gets the ordinal plus one, so the first CameraBrand constant is sent as 1;
		// reordering the enum changes the value written.
		int type = brand.ordinal() + 1;
		boolean ret = BtUtils.writeGatt(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_CAMERA_BRAND, Utils.toBytes(type));
		if(ret) setCameraBrand(brand);
		else Log.e(TAG, "write Camera Type fail");
		return ret;
	}
	
	public boolean readDeviceName() {
		boolean ret = BtUtils.readGatt(Protocol.UUID_SERVICE_DE00, Protocol.UUID_CHAR_DEVICE_NAME);
		if(!ret) Log.w(TAG, "read device name fail");
		return ret;
	}

	public void readDeviceInfo() {
		boolean ready = false;
		// The key is built from the current address field, so a null address gives a key ending in
		// "@null".
		String value = StorageUtils.getValue(StoreKey.DEVICE_INFO + "@" + address);
		Log.v(TAG, "device info: " + value);
		if(value != null) {
			JsonReader reader = new JsonReader(new StringReader(value));
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					if(key.equals("name")) {
						this.name = reader.nextString();
					} else if(key.equals("address")) {
						this.address = reader.nextString();
					} else if(key.equals("firmwareVersion")) {
						this.firmwareVersion = reader.nextString();
					} else if(key.equals("battery")) {
						this.battery = reader.nextInt();
					} else if(key.equals("cameraBrand")) {
						// valueOf throws IllegalArgumentException on an unknown name, which fails
						// the parse like a malformed record.
						this.cameraBrand = CameraBrand.valueOf(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// ready is set only after the whole object parses. Fields assigned before a parse
				// failure keep their restored values even though the fallback reads then run.
				ready = true;
				Log.v(TAG, "recovered device info:" + toString());
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// With no usable record, all four values are requested from the device.
		if(!ready) {
			readDeviceName();
			readCameraBrand();
			readBattery();
			readFirmwareVersion();
		} else {
			// refresh one cached value at random
			double rand = Math.random();
			// Reading the thresholds: name 25%, battery 25%, camera brand 25%, firmware 5% (0.75
			// to 0.8) and no refresh 20%.
			if(rand < 0.25) {
				readDeviceName();
			} else if(rand < 0.5) {
				readBattery();
			} else if(rand < 0.75) {
				readCameraBrand();
			} else if(rand < 0.8) {
				readFirmwareVersion();
			} else {
				Log.v(TAG, "not updating any device info.");
			}
		}
	}

	private boolean readFirmwareVersion() {
		boolean ret = BtUtils.readGatt(Protocol.UUID_SERVICE_180A, Protocol.UUID_CHAR_FIRMWARE_VERSION);
		if(!ret) Log.e(TAG, "readFirmwareVersion fail");
		return ret;
	}

	private boolean readBattery() {
		boolean ret = BtUtils.readGatt(Protocol.UUID_SERVICE_180F, Protocol.UUID_CHAR_BATTERY);
		if(!ret) Log.e(TAG, "read battery fail");
		return ret;
	}

	private boolean readCameraBrand() {
		boolean ret = BtUtils.readGatt(Protocol.UUID_SERVICE_CA00, Protocol.UUID_CHAR_CAMERA_BRAND);
		if(!ret) Log.e(TAG, "read Camera Type fail");
		return ret;
	}

	public boolean updateName(String name) {
		// The limit counts UTF-16 chars, while getBytes uses the platform charset, so the byte
		// count sent may be larger for non-ASCII names.
		if(name.length() > 20) return false;
		// The local and stored name change before the write and stay changed whatever the write
		// returns.
		setName(name);
		return BtUtils.writeGatt(Protocol.UUID_SERVICE_DE00, Protocol.UUID_CHAR_DEVICE_NAME, name.getBytes());
	}

	public void setAddress(String address) {
		Log.v(TAG, "setAddress:" + address);
		this.address = address;
	}
	
	public String getAddress() {
		return address;
	}
	
	/**
	 * Writes only non-null fields, but battery is always written. On an IOException it returns
	 * early and the stored record is left unchanged.
	 */
	private void updateStorage() {
		StringWriter sw = new StringWriter();
		JsonWriter writer = new JsonWriter(sw);
		try {
			writer.beginObject();
			if(name != null) writer.name("name").value(name);
			if(address != null) writer.name("address").value(address);
			if(firmwareVersion != null) writer.name("firmwareVersion").value(firmwareVersion);
			writer.name("battery").value(battery);
			if(cameraBrand != null) writer.name("cameraBrand").value(cameraBrand.toString());
			writer.endObject();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "update Storage Failed");
			return;
		}
		StorageUtils.store(StoreKey.DEVICE_INFO + "@" + address, sw.toString());
		Log.v(TAG, "update device info success.");
	}

	@Override
	public String toString() {
		return "DeviceInfoManager{" +
				"address='" + address + '\'' +
				", name='" + name + '\'' +
				", firmwareVersion='" + firmwareVersion + '\'' +
				", battery=" + battery +
				", cameraBrand=" + cameraBrand +
				'}';
	}
}

/*
 * Runs one BLE connection to a camera-remote device. scan() collects nearby LE devices with their
 * latest RSSI, and connect() opens GATT and binds BtUtils to it, so connect() must come before any
 * write or read. controllerState moves from DISCONNECT to CONNECTING in connect(), to LOGIN in
 * loginSuccess(), and back in disconnect(). Once logged in, loginSuccess() starts the mission,
 * device-info and sensor reads and stores the address. Shutter, beep and mission commands are GATT
 * writes through BtUtils, and the ControlService broadcasts device sightings, scan stop, login and
 * brand changes to the app.
 */
package com.quavevia.maxstone.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaxstoneControllerAndroidBLEImpl implements MaxstoneController {

	private static final String TAG = "BLE_Controller";
	private BluetoothManager mBtManager;
	private BluetoothAdapter mBtAdapter;
	private BluetoothGatt mBtGatt;
	/**
	 * Latest RSSI per device seen during the current scan, one entry per device. It is written
	 * through synchronized addDevice and read through synchronized getBtDeviceList.
	 */
	private Map<BluetoothDevice, Integer> mDeviceRssi;
	/**
	 * True from a successful startLeScan until stopScan(). While it is set, scan() refuses to
	 * start again.
	 */
	private boolean mScanning;
	private Handler mHandler;
	private ControlService service;

	/**
	 * Holds one of the CONTROLLER_STATE_* constants; getState() and getControllerState() both
	 * return it.
	 */
	private int controllerState;
	private byte[] mAppId;

	/**
	 * Runs for every advertisement, so a device seen repeatedly is broadcast each time while the
	 * map keeps one entry for it. The object also serves as the token for the scan timeout
	 * Runnable.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {

		@SuppressWarnings("deprecation")
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.v(TAG, "Found Device:" + device + ",rssi:" + rssi
					+ ",scanRecord:" + Arrays.toString(scanRecord));
			Log.v(TAG, "Device Name:" + device.getName());
			addDevice(device, rssi);
			Intent intent = new Intent(Protocol.Action.BT_DEVICE_FOUND);
			intent.putExtra(Protocol.BroadcastExtra.DEVICE, device);
			service.sendBroadcast(intent);
		}
	};

	/**
	 * Starts true, becomes false in loginSuccess() and true again in disconnect();
	 * isActiveDisconnect() reports it.
	 */
	private boolean activeDisconnect = true;

	private DeviceInfoManager deviceInfoManager = new DeviceInfoManager();

	/** GATT CALLBACK **/
	private BluetoothGattCallback mBtGattCallback = new GattCallback(this);

    private MissionManager missionManager ;

	/**
	 * Stays null until the first login creates it, so getSensorManager() returns null before then.
	 */
	private SensorManager sensorManager;

	/**
	 * Handler binds to the looper of the constructing thread, so the scan timeout and the fire()
	 * timer run there.
	 */
	public MaxstoneControllerAndroidBLEImpl(ControlService service) {
        String clockName="construct MaxstoneControllerAndroidBLEImpl";
        Utils.setClock(clockName);
        missionManager=new MissionManager(this);
		this.service = service;
		this.mHandler = new Handler();
		this.mBtManager = (BluetoothManager) this.service
				.getSystemService(Context.BLUETOOTH_SERVICE);
		this.mBtAdapter = mBtManager.getAdapter();
		this.mDeviceRssi = new HashMap<BluetoothDevice, Integer>();
		this.controllerState = CONTROLLER_STATE_DISCONNECT;
		this.activeDisconnect = true;
        Utils.readClock(clockName);
	}

    @Override
    public DeviceInfoManager getDeviceInfoManager() {
        return deviceInfoManager;
    }

	public int getControllerState() {
		return controllerState;
	}

	public void setControllerState(int controllerState) {
		this.controllerState = controllerState;
	}

    @Override
    public MissionManager getMissionManager() {
        return missionManager;
    }

    public BluetoothGatt getBtGatt() {
		return mBtGatt;
	}

	/**
	 * Generated on the first call and reused for the life of this controller.
	 */
	byte[] getAppId() {
		if (mAppId == null) {
			mAppId = Utils.getRandomAppId();
		}
		Log.v(TAG, "getAppId=" + Utils.bytesToHexString(mAppId));
		return mAppId;
	}

	/**
	 * Returns whether the device was already known and always replaces its RSSI with the newest
	 * reading.
	 */
	private synchronized boolean addDevice(BluetoothDevice device, int rssi) {
		boolean ret = mDeviceRssi.containsKey(device);
		mDeviceRssi.put(device, rssi);
		return ret;
	}
    /**
     * Sorted strongest signal first. With RSSI -40 and -70, compare gives -70 - (-40) = -30, so
     * the -40 device comes first.
     */
    @Override
    public  synchronized List<BTDeviceWrapper> getBtDeviceList() {
		List<BTDeviceWrapper> ret = new ArrayList<BTDeviceWrapper>(
				mDeviceRssi.size());
        for (BluetoothDevice device : mDeviceRssi.keySet()) {
			ret.add(new BTDeviceWrapper(device, mDeviceRssi.get(device)));
		}
		Collections.sort(ret, new Comparator<BTDeviceWrapper>() {
			@Override
			public int compare(BTDeviceWrapper lhs, BTDeviceWrapper rhs) {
				return rhs.rssi - lhs.rssi;
			}
		});
		return ret;
	}

    /**
     * Returns false when a scan is already running or the adapter refuses to start one. Results
     * from the previous scan are discarded.
     */
    @Override
    @SuppressWarnings("deprecation")
	public boolean scan(int timeout) {
		Log.v(TAG, "scan, timeout=" + timeout);
        Utils.setClock("CONNECT-From-Scan");
		boolean ret = false;
		if (mScanning) {
			Log.e(TAG, "Alread scaning...");
		} else {
			mDeviceRssi.clear();
			Log.v(TAG, "start scan");
			if (mBtAdapter.startLeScan(mLeScanCallBack)) {
				mScanning = true;
				// timeout is in milliseconds. stopScan() checks mScanning, so this does nothing if
				// login already stopped the scan. An earlier scan's stop, keyed by the scan
				// callback, is dropped so that it cannot end this scan early.
				mHandler.removeCallbacksAndMessages(mLeScanCallBack);
				mHandler.postAtTime(new Runnable() {
					@Override
					public void run() {
						stopScan();
					}
				}, mLeScanCallBack, SystemClock.uptimeMillis() + timeout);
				ret = true;
			} else {
				mScanning = false;
			}
		}
		return ret;
	}

	/**
	 * BT_STOP_SCAN is broadcast only when a scan was actually running, so calling this twice sends
	 * one broadcast.
	 */
	@SuppressWarnings("deprecation")
	private void stopScan() {
		if(!mScanning){
			Log.v(TAG, "not scanning...");
		}else {
			Log.v(TAG, "stop lescan");
			mBtAdapter.stopLeScan(mLeScanCallBack);
			mScanning = false;
			this.service.sendBroadcast(new Intent(
					Protocol.Action.BT_STOP_SCAN));
		}
	}
    /**
     * Any previous GATT is closed before the new one replaces it, and BtUtils is re-bound to the
     * new connection. autoConnect false asks for a direct connection.
     */
    @Override
    public void connect(BluetoothDevice device) {
		controllerState = CONTROLLER_STATE_CONNECTING;
		if (mBtGatt != null) {
			mBtGatt.close();
		}
		mBtGatt = device.connectGatt(service, false, mBtGattCallback);
		BtUtils.init(mBtGatt);
	}
    @Override
    public int getState() {
		return controllerState;
	}
	/**
	 * Returns false, without writing, when the camera brand is unknown. A delay of 0 writes 1 for
	 * every brand. Otherwise only 3, 5, 7 and 10 seconds are accepted, and the value depends on
	 * the brand group: NIKON with 5 writes 16641, then the mode is TIMER for 5000 ms and becomes
	 * READY again.
	 */
	@Override
	public boolean fire(int delayedSeconds) {
		boolean fireSuccess = false;
		byte[] writeValue = null;
		if (deviceInfoManager.getCameraBrand() == null) {
			Log.e(TAG, "mCameraBrand is null!");
		} else {
			// The one-pass do/while lets each break skip the rest of the steps once a value is
			// missing or the write fails.
			do {
				if (delayedSeconds == 0) {
					writeValue = Utils.toBytes(1);
				} else {
					Log.v(TAG, "cameraBrand:"
							+ deviceInfoManager.getCameraBrand());
					switch (deviceInfoManager.getCameraBrand()) {
					case SONY:
					case CANON_DSLR:
						switch (delayedSeconds) {
						case 3:
							writeValue = Utils.toBytes(258);
							break;
						case 5:
							writeValue = Utils.toBytes(8450);
							break;
						case 7:
							writeValue = Utils.toBytes(16642);
							break;
						case 10:
							writeValue = Utils.toBytes(24834);
							break;
						default:
							Log.e(TAG,"invalid delayed Seconds");
						}
						break;
					case CANON_DC:
					case PENTAX:
					case NIKON:
					case OLYMPUS:
					case MINOLTA:
					case SAMSUNG:
						switch (delayedSeconds) {
						case 3:
							writeValue = Utils.toBytes(8449);
							break;
						case 5:
							writeValue = Utils.toBytes(16641);
							break;
						case 7:
							writeValue = Utils.toBytes(24833);
							break;
						case 10:
							writeValue = Utils.toBytes(33025);
							break;
						default:
							Log.e(TAG,"invalid delayed Seconds");
						}
						break;
					default:
						Log.e(TAG, "unknown camera type");
					}
				}
				if(writeValue==null){
					break;
				}
				fireSuccess= BtUtils.writeGatt(
						Protocol.UUID_SERVICE_CA00,
						Protocol.UUID_CHAR_SHUTTER, writeValue);
				if(!fireSuccess){
					break;
				}
				// The TIMER/READY switch happens only after a successful delayed write, so an
				// immediate shot leaves the mission mode as it was.
				if(delayedSeconds>0){
					missionManager.updateMode(MissionMode.TIMER);
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							missionManager.updateMode(MissionMode.READY);
						}
					}, 1000*delayedSeconds);
				}
			} while (false);
		}
		return fireSuccess;
	}
	/**
	 * The stored last-login address is removed first, so that device is no longer recorded as the
	 * last one logged in.
	 */
	@Override
	public void disconnect() {
		StorageUtils.deleteKey(StoreKey.LAST_LOGIN_ADDRESS);
		controllerState = CONTROLLER_STATE_DISCONNECT;
		activeDisconnect = true;
		BtUtils.disconnect();
	}
	@Override
	public boolean startBeep() {
		return BtUtils.writeGatt(Protocol.UUID_SERVICE_1802,
				Protocol.UUID_CHAR_SOUND, Utils.toBytes(1));
	}
	@Override
	public boolean stopBeep() {
		return BtUtils.writeGatt(Protocol.UUID_SERVICE_1802,
				Protocol.UUID_CHAR_SOUND, Utils.toBytes(0));
	}
	@Override
	public boolean readRssi() {
		return mBtGatt.readRemoteRssi();
	}
	@Override
	public boolean isActiveDisconnect() {
		return activeDisconnect;
	}
	/**
	 * Only issues the read request; the value is not returned here.
	 */
	@Override
	public void readLoginState() {
		BtUtils.readGatt(Protocol.UUID_SERVICE_1802,
				Protocol.UUID_CHAR_NOTIFY);
	}

	@Override
	public SensorManager getSensorManager() {
		return sensorManager;
	}

	/**
	 * A second call while in LOGIN only logs. The order needs mBtGatt from connect(): its device
	 * address feeds the device-info, calibration and storage steps. stopScan() does nothing if the
	 * timeout already ended the scan.
	 */
	void loginSuccess() {
		if (controllerState == CONTROLLER_STATE_LOGIN) {
			Log.w(TAG, "Already login");
		} else {
			activeDisconnect = false;
            Utils.readClock("CONNECT-From-Scan");
            controllerState = CONTROLLER_STATE_LOGIN;
			service.sendBroadcast(new Intent(Protocol.Action.PAIRING_LOGIN_PASS));
			stopScan();
			missionManager.updateMode(MissionMode.READY);
            missionManager.readDeviceMissionMode();
            deviceInfoManager.setAddress(mBtGatt.getDevice().getAddress());
            deviceInfoManager.readDeviceInfo();

			// A new SensorManager is made on each login, replacing the one from any earlier
			// session.
			sensorManager=new SensorManager(this);
			sensorManager.readCalibration(mBtGatt.getDevice().getAddress());
			StorageUtils.store(StoreKey.LAST_LOGIN_ADDRESS, mBtGatt.getDevice().getAddress());
		}
	}

	private boolean setSlowConnection() {
		boolean ret = BtUtils
				.writeGatt(Protocol.UUID_SERVICE_DE00,
						Protocol.UUID_CHAR_CUTDOWN_SPEED,
						new byte[] { (byte) 0x02 });
		if (!ret)
			Log.e(TAG, "setSlowConnection fail");
		return ret;
	}

	public ControlService getService() {
		return service;
	}

	/**
	 * Broadcasts CAMERA_BRAND_CHANGED only when the brand really differs; setting the same brand
	 * again sends nothing.
	 */
	public void setCameraBrand(CameraBrand newCameraBrand) {
		if (newCameraBrand != deviceInfoManager.getCameraBrand()) {
			deviceInfoManager.setCameraBrand(newCameraBrand);
			service.sendBroadcast(new Intent(
					Protocol.Action.CAMERA_BRAND_CHANGED));
		}
	}

}

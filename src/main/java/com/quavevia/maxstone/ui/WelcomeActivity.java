/*
 * Runs the launch screen that shows a welcome view, then a list of scanned Bluetooth devices, and
 * takes the user through connecting and logging in to one of them before handing off to
 * MainActivity. It binds to ControlService and drives scanning and connecting through the
 * controller that the binder returns. The service reports progress through broadcasts, which the
 * receiver routes to onAction handlers. Each handler records a pairingState and arms a timeout on
 * the shared handler. A timeout fires only if the state has not moved on since it was armed. The
 * view shown is tracked in currentView, which is the welcome, search or bonding layout.
 */
package com.quavevia.maxstone.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.UiUtils;
import com.quavevia.maxstone.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Pairing steps, in the order the service reports them: disconnect 0, connecting 1, and so on
	 * up to login pass 8. Only equality checks are made against these values, never ordering.
	 */
	private static final int PAIRING_STATE_APPID_WROTE = 5;
	private static final int PAIRING_STATE_CONNECTING = 1;
	private static final int PAIRING_STATE_CONNECTED = 2;
	private static final int PAIRING_STATE_DISCONNECT = 0;
	private static final int PAIRING_STATE_SERVICES_DISCOVERED = 3;
	private static final int PAIRING_STATE_NOTIFY_ENABLED = 4;
	private static final int PAIRING_STATE_LOGIN_NO_RECORD = 6;
	private static final int PAIRING_STATE_LOGIN_BONDING_FAIL = 7;
	private static final int PAIRING_STATE_LOGIN_PASS = 8;

	/**
	 * Signal icons, listed from level05 down to level00 and indexed by rssiToDistance minus one,
	 * so a distance of 1 picks ic_rssilevel05.
	 */
	private static final int[] rssiIcon = { R.drawable.ic_rssilevel05, R.drawable.ic_rssilevel04,
			R.drawable.ic_rssilevel03, R.drawable.ic_rssilevel02,
			R.drawable.ic_rssilevel01, R.drawable.ic_rssilevel00, };
	private static final String TAG = "Welcome";

	private static final String OFFICE_WEBSITE = "http://www.vendor.example";
	/**
	 * Welcome delay before switching to the search view. The longer auto-connect delay gives a
	 * remembered device time to be found and connected first.
	 */
	private static final long WELCOME_TIME = 1500;
	private static final long WELCOME_TIME_AUTO_CONNECT = 4500;
	/**
	 * Each later pairing step gets 7000 ms to advance, while the initial connect gets 10000 ms.
	 */
	private static final long PAIRING_TIME_OUT = 7000;
	private static final long PAIRING_CONNECTION_TIME_OUT = 10000;
	/**
	 * Stage 1 waits 3500 ms after the app id is written before reading the login state. Stage 2
	 * adds 10000 ms to the no-record timeout, for 17000 ms in all.
	 */
	private static final long TIMER_LOGIN_STAGE_1 = 3500;
	private static final long TIMER_LOGIN_STAGE_2 = 10000;
	/**
	 * Stays false until the search view is first shown, so the device list is not rebuilt while it
	 * is off screen.
	 */
	private boolean isSearchSubViewBinded;
	/**
	 * Holds every pairing timeout and the stage-1 read, so clearHandlerCallback cancels them
	 * together. mSwitchViewCallBack is posted on mvWelcome instead and is not cancelled with them.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the most recent pairing step. Pending timeouts compare against it to decide whether
	 * they still apply.
	 */
	private int pairingState;

	public static final String BUNDLE_DATA_AUTO_CONNECT = "auto_connect";
	public static final String BUNDLE_DATA_SHOW_WELCOME = "show_welcome";

	private View mvWelcome;
	private View mvSearch;
	private View currentView;
	private View mvBonding;
	private ProgressBar mpbScan;
	private TextView mtvRefresh;
	private TextView mtvTitle;
	private ListView mlvDeviceList;
	private TextView mtvAbout;

	SimpleAdapter deviceListViewAdapter;
	private boolean btEnabled;
	private List<Map<String, Object>> mDeviceItems;
	private View mlLoginProgress;
	private boolean mAutoConnect;

	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the activity is
	 * paused are not handled.
	 */
	private BroadcastReceiver mScanBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.v(TAG, "receive action:" + action);
			if (TextUtils.equals(action, Protocol.Action.BT_DEVICE_FOUND)) {
				onActionFoundDevice(intent);
			} else if (TextUtils.equals(action, Protocol.Action.BT_STOP_SCAN)) {
				onActionStopScan();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_CONNECTED)) {
				onActionPairingConnected();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_SERVICES_DISCOVERED)) {
				onActionPairingServicesDiscovered();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_NOTIFY_ENABLED)) {
				onActionPairingNotifyEnabled();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_APPID_WROTE)) {
				onActionPairingAppidWrote();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_LOGIN_NO_RECORD)) {
				onActionPairingLoginNoRecord();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_LOGIN_BONDING_FAIL)) {
				onActionPairingLoginBondingFail();
			} else if (TextUtils.equals(action, Protocol.Action.PAIRING_LOGIN_PASS)) {
				onActionPairingLoginPass();
			}
		}
	};

	/**
	 * Refreshes the list only while the search view is visible. Auto-connect happens only when the
	 * found device's address equals the stored last-login address, the controller is disconnected
	 * and mAutoConnect is set.
	 */
	private void onActionFoundDevice(Intent intent) {
		if (currentView == mvSearch) {
			updateBtDeviceListView();
		}
		// Auto connect to the last logged-in device.
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			final BluetoothDevice device = bundle.getParcelable(Protocol.BroadcastExtra.DEVICE);
			if (device != null && mAutoConnect
					&& this.getController().getState() == MaxstoneController.CONTROLLER_STATE_DISCONNECT) {
				String lastLogin = StorageUtils.getValue(StoreKey.LAST_LOGIN_ADDRESS);
				if (TextUtils.equals(device.getAddress(), lastLogin)) {
					Log.v(TAG, "Auto Connecting...");
					this.getController().connect(device);
					onActionPairingConnecting();
				}
			}
		}
	}

	/**
	 * A disconnected controller switches to the search view first, so the following block also
	 * resets the scan controls, hiding the progress bar and showing Refresh again.
	 */
	private void onActionStopScan() {
		if (mController.getState() == MaxstoneController.CONTROLLER_STATE_DISCONNECT) {
			showSearchView();
		}
		if (currentView == mvSearch) {
			mpbScan.setVisibility(View.GONE);
			mtvRefresh.setVisibility(View.VISIBLE);
			mtvTitle.setText(R.string.moudle_name_connect);
		}
	}

	/**
	 * Starts the pairing sequence with the longer 10000 ms connection timeout.
	 */
	private void onActionPairingConnecting() {
		Utils.setClock("Connecting");
		pairingState = PAIRING_STATE_CONNECTING;
		setPairingTimeout(pairingState, PAIRING_CONNECTION_TIME_OUT);
	}

	/**
	 * Each step handler below stores its state and arms a new timeout. The earlier timeout is left
	 * pending but does nothing, because pairingState no longer matches the value it captured.
	 */
	private void onActionPairingConnected() {
		Utils.readClock("Connecting", "onActionPairingConnected");
		pairingState = PAIRING_STATE_CONNECTED;
		setPairingTimeout(pairingState, PAIRING_TIME_OUT);
	}

	private void onActionPairingServicesDiscovered() {
		Utils.readClock("Connecting", "onActionPairingServicesDiscovered");
		Utils.readClock("onActionPairingConnected", "onActionPairingServicesDiscovered");
		pairingState = PAIRING_STATE_SERVICES_DISCOVERED;
		setPairingTimeout(pairingState, PAIRING_TIME_OUT);
	}

	private void onActionPairingNotifyEnabled() {
		Utils.readClock("Connecting", "onActionPairingNotifyEnabled");
		Utils.readClock("onActionPairingServicesDiscovered", "onActionPairingNotifyEnabled");
		pairingState = PAIRING_STATE_NOTIFY_ENABLED;
		setPairingTimeout(pairingState, PAIRING_TIME_OUT);
	}

	private void onActionPairingAppidWrote() {
		Utils.readClock("Connecting", "onActionPairingAppidWrote");
		Utils.readClock("onActionPairingNotifyEnabled", "onActionPairingAppidWrote");
		pairingState = PAIRING_STATE_APPID_WROTE;
		setPairingTimeout(pairingState, PAIRING_TIME_OUT);
		// If no login result has arrived 3500 ms after the app id write, asks the controller to
		// read the login state. This runs well before the 7000 ms timeout for this state.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pairingState == PAIRING_STATE_APPID_WROTE) {
					Log.v(TAG, "pairing stage 1 time out, reading record.");
					getController().readLoginState();
				}
			}
		}, TIMER_LOGIN_STAGE_1);
	}

	/**
	 * No login record was found, so the bonding view prompts the user. The timeout is extended to
	 * 17000 ms to give bonding time to finish.
	 */
	private void onActionPairingLoginNoRecord() {
		Utils.readClock("Connecting", "onActionPairingLoginNoRecord");
		Utils.readClock("onActionPairingAppidWrote", "onActionPairingLoginNoRecord");
		pairingState = PAIRING_STATE_LOGIN_NO_RECORD;
		setPairingTimeout(pairingState, PAIRING_TIME_OUT + TIMER_LOGIN_STAGE_2);
		showBondingView();
	}

	/**
	 * Cancels all pending timeouts before returning to the search view. showSearchView would also
	 * clear them.
	 */
	private void onActionPairingLoginBondingFail() {
		Utils.readClock("Connecting", "onActionPairingLoginBondingFail");
		Utils.readClock("onActionPairingAppidWrote", "onActionPairingLoginBondingFail");
		pairingState = PAIRING_STATE_LOGIN_BONDING_FAIL;
		clearHandlerCallback();
		UiUtils.toast(this, getString(R.string.toast_msg_bonding_failed));
		showSearchView();
	}

	/**
	 * Login succeeded. Clearing the pending callbacks stops a stale timeout from pulling the user
	 * back to the search view after the switch to MainActivity.
	 */
	protected void onActionPairingLoginPass() {
		Utils.readClock("onActionPairingAppidWrote", "onActionPairingLoginPass");
		pairingState = PAIRING_STATE_LOGIN_PASS;
		clearHandlerCallback();
		UiUtils.gotoActivity(this, MainActivity.class, null, true);
	}

	/**
	 * Passing null removes every callback and message posted to this handler.
	 */
	private void clearHandlerCallback() {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Captures the state at the time of arming. When the delay ends, the timeout acts only if
	 * pairingState still equals it. For example, if CONNECTED is armed for 7000 ms and
	 * SERVICES_DISCOVERED arrives at 2000 ms, the CONNECTED timeout does nothing when it runs.
	 */
	private void setPairingTimeout(final int oldPairingState, long pairingTimeOut) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pairingState == oldPairingState) {
					Log.v(TAG, "pairing time out,state = " + pairingState);
					onActionPairingTimeout();
				}
			}
		}, pairingTimeOut);
	}

	private void onActionPairingTimeout() {
		Utils.readClock("Connecting", "onActionPairingTimeout");
		showSearchView();
		UiUtils.toast(this, getString(R.string.toast_msg_bt_timeout));
	}

	/**
	 * Leaves the welcome view only while still disconnected. If auto-connect began in the
	 * meantime, the welcome view stays until a pairing outcome changes the view.
	 */
	private Runnable mSwitchViewCallBack = new Runnable() {
		@Override
		public void run() {
			Log.v(TAG, "mSwitchViewCallBack ");
			if (mController.getState() == MaxstoneController.CONTROLLER_STATE_DISCONNECT) {
				showSearchView();
			}
		}
	};
	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected, ComponentName:" + name);
			final ControlService.LocalBinder binder = (ControlService.LocalBinder) service;
			// The controller is taken from the local binder. Handlers that use mController depend
			// on this having run.
			mController = binder.getMaxstoneController();
			if (mController.getState() != MaxstoneController.CONTROLLER_STATE_DISCONNECT
					&& mController.getState() != MaxstoneController.CONTROLLER_STATE_LOGIN) {
				UiUtils.toast(WelcomeActivity.this, "controller state error;");
			}
			// Scans only if onStart found Bluetooth enabled. The welcome switch is scheduled only
			// when the scan starts.
			if (btEnabled) {
				boolean success = mController.scan(SCAN_TIMEOUT);
				if (success) {
					if (mAutoConnect && currentView == mvWelcome) {
						mvWelcome.postDelayed(mSwitchViewCallBack, WELCOME_TIME_AUTO_CONNECT);
					} else {
						mvWelcome.postDelayed(mSwitchViewCallBack, WELCOME_TIME);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisConnected");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		final Context app = getApplication();
		// The service is started as well as bound, so it keeps running after unbindService in
		// onDestroy.
		final Intent intent = new Intent(app, ControlService.class);
		app.startService(intent);
		app.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		bindSubView();
		boolean showWelcome = true;
		// Both extras default to true, so launching without a bundle shows the welcome view and
		// auto-connects.
		mAutoConnect = true;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Log.v(TAG, "bundle=" + bundle.toString());
			showWelcome = bundle.getBoolean(BUNDLE_DATA_SHOW_WELCOME, true);
			setAutoConnect(bundle.getBoolean(BUNDLE_DATA_AUTO_CONNECT, true));
		}
		if (showWelcome) {
			currentView = mvWelcome;
			setContentView(mvWelcome);
		} else {
			showSearchView();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
		// With Bluetooth off, asks the user to enable it. onActivityResult then either scans or
		// finishes the activity. With Bluetooth on and already logged in, goes straight to
		// MainActivity with no transition animation.
		if (!isBluetoothEnable()) {
			btEnabled = false;
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, RQ_BLUETOOTH_ENABLE);
		} else {
			btEnabled = true;
			if (isLogin()) {
				UiUtils.gotoActivity(this, MainActivity.class, null, true);
				overridePendingTransition(0, 0);
			} else {
				updateBtDeviceListView();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		registerReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		unregisterReceiver(mScanBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Cancels pending timeouts so none runs against a destroyed activity, then releases the
		// service binding.
		clearHandlerCallback();
		getApplication().unbindService(mServiceConnection);
		super.onDestroy();
	}

	/**
	 * Rebuilds mDeviceItems from the controller's current device list, then notifies the adapter.
	 * It does nothing until the search view has been bound or while the controller is still unset.
	 */
	private synchronized void updateBtDeviceListView() {
		if (isSearchSubViewBinded) {
			Log.v(TAG, "updating Device list...");
			if (getController() != null) {
				List<MaxstoneController.BTDeviceWrapper> deviceList = getController().getBtDeviceList();
				mDeviceItems.clear();
				for (MaxstoneController.BTDeviceWrapper deviceWrapper : deviceList) {
					final String mac = deviceWrapper.device.getAddress();
					// A name stored for this MAC address takes precedence over the name the device
					// advertises.
					String name = StorageUtils.getDeviceNameByMac(mac);
					if (name == null) {
						name = deviceWrapper.device.getName();
					}
					Map<String, Object> item = new HashMap<String, Object>();
					// The device object is kept in the row for the click handler. The adapter only
					// binds name, rssi and mac.
					item.put("device", deviceWrapper.device);
					item.put("name", name);
					item.put("mac", mac);
					item.put("rssi", getRssiIconResId(deviceWrapper.rssi));
					mDeviceItems.add(item);
				}
				deviceListViewAdapter.notifyDataSetChanged();
			}
		}
	}

	private int getRssiIconResId(int rssi) {
		int distance = Utils.rssiToDistance(rssi);
		return rssiIcon[distance - 1];
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Protocol.Action.BT_DEVICE_FOUND);
		filter.addAction(Protocol.Action.BT_STOP_SCAN);
		filter.addAction(Protocol.Action.PAIRING_CONNECTED);
		filter.addAction(Protocol.Action.PAIRING_SERVICES_DISCOVERED);
		filter.addAction(Protocol.Action.PAIRING_NOTIFY_ENABLED);
		filter.addAction(Protocol.Action.PAIRING_APPID_WROTE);
		filter.addAction(Protocol.Action.PAIRING_LOGIN_NO_RECORD);
		filter.addAction(Protocol.Action.PAIRING_LOGIN_BONDING_FAIL);
		filter.addAction(Protocol.Action.PAIRING_LOGIN_PASS);
		// Android 13 and later require an export flag for runtime receivers. NOT_EXPORTED limits
		// delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mScanBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mScanBroadcastReceiver, filter);
		}
	}

	/**
	 * Inflates all three layouts up front and keeps them, so switching views only calls
	 * setContentView.
	 */
	private void bindSubView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		mvWelcome = inflater.inflate(R.layout.activity_welcome, null);
		mvSearch = inflater.inflate(R.layout.activity_searching, null);
		mvBonding = inflater.inflate(R.layout.login_tip, null);

		currentView = this.mvWelcome;
		isSearchSubViewBinded = false;

		mtvTitle = (TextView) mvSearch.findViewById(R.id.tvTitle);
		mtvAbout = (TextView) mvSearch.findViewById(R.id.tvAbout);
		mtvRefresh = (TextView) mvSearch.findViewById(R.id.tvRefresh);
		mpbScan = (ProgressBar) mvSearch.findViewById(R.id.pbScan);
		mlLoginProgress = mvSearch.findViewById(R.id.pbLogin);
		mtvAbout.setOnClickListener(this);
		mtvRefresh.setOnClickListener(this);

		mlvDeviceList = (ListView) mvSearch.findViewById(R.id.listView1);
		mDeviceItems = new ArrayList<Map<String, Object>>();
		// Binds each row's name, rssi and mac values, in key order, to the matching views in
		// device_item.
		deviceListViewAdapter = new SimpleAdapter(this, mDeviceItems, R.layout.device_item, new String[] { "name", "rssi", "mac" }, new int[] {
				R.id.tv_name, R.id.ic_rssi, R.id.tv_mac_address });
		this.mlvDeviceList.setAdapter(deviceListViewAdapter);
		mlvDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(TAG, "click device List, position:" + position + ",id:" + id);
				// Shows the login progress and starts the connecting timeout for the chosen
				// device.
				BluetoothDevice device = (BluetoothDevice) mDeviceItems.get(position).get("device");
				mlLoginProgress.setVisibility(View.VISIBLE);
				mController.connect(device);
				onActionPairingConnecting();
			}
		});
		mlvDeviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				TextView macAddress = (TextView) view.findViewById(R.id.tv_mac_address);
				if (macAddress != null) {
					macAddress.setVisibility(View.VISIBLE);
				}
				// Returns true to consume the long press, so it only reveals the MAC address and
				// does not also trigger the item click.
				return true;
			}
		});
	}

	private void showSearchView() {
		// need to change content view
		mlLoginProgress.setVisibility(View.GONE);
		clearHandlerCallback();
		if (currentView == mvSearch) {
			Log.v(TAG, "already on search view.");
		} else {
			Log.v(TAG, "Showing SearchView");
			setContentView(mvSearch);
			currentView = mvSearch;
			if (isSearchSubViewBinded == false) {
				isSearchSubViewBinded = true;
				updateBtDeviceListView();
			}
		}
	}

	private void showBondingView() {
		setContentView(mvBonding);
		currentView = mvBonding;
		// Runs a blinking animation on the press button to prompt the user during bonding.
		ImageView imageView = (ImageView) mvBonding.findViewById(R.id.pressBtn);
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.button_blinking);
		shake.start();
		imageView.startAnimation(shake);
	}

	protected void setAutoConnect(boolean autoConnect) {
		Log.v(TAG, "setAutoConnect:" + autoConnect);
		this.mAutoConnect = autoConnect;
	}

	/** Return True if Bluetooth has enabled on this Android device */

	private boolean isBluetoothEnable() {
		boolean result = false;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = null;
		if (bluetoothManager == null) {
			Log.e(TAG, "get BluetoothManager Failed");
		} else {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				Log.e(TAG, "get BluetoothAdapter Failed");
			} else {
				result = bluetoothAdapter.isEnabled();
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
			case R.id.tvAbout :
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_uri_browsers = Uri.parse(OFFICE_WEBSITE);
				intent.setData(content_uri_browsers);
				startActivity(intent);
				break;
			case R.id.tvRefresh :
				// Restarts the scan. Only on success does it swap Refresh for the progress bar and
				// show the searching title. onActionStopScan swaps them back.
				final boolean success = mController.scan(SCAN_TIMEOUT);
				if (success) {
					mpbScan.setVisibility(View.VISIBLE);
					mtvRefresh.setVisibility(View.GONE);
					mtvTitle.setText(R.string.moudle_name_search);
					updateBtDeviceListView();
				}
				break;
			default :
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.v(TAG, "onActivityResult,requestCode:" + requestCode + ",resultCode:" + resultCode + ",intent:" + intent);
		switch (requestCode) {
			case RQ_BLUETOOTH_ENABLE :
				// Once Bluetooth is enabled, scans and goes to the search view. If the user
				// declines, the activity closes.
				if (resultCode == RESULT_OK) {
					final boolean success = mController.scan(SCAN_TIMEOUT);
					if (success) {
						showSearchView();
					} else {
						Log.w(TAG, "start scan failed!");
					}
				} else if (resultCode == RESULT_CANCELED) {
					Log.v(TAG, "request open bluetooth failed");
					finish();
				}
		}
	}

	@Override
	protected void onActionBluetoothDisconnected() {
		Log.v(TAG, "onActionBluetoothDisconnected");
		// Resetting the state makes any pending timeout a no-op. showSearchView then removes them.
		pairingState = PAIRING_STATE_DISCONNECT;
		showSearchView();
	}

}

/*
 * A bound Android service that, on API 18 and up, creates the BLE controller and exposes it two
 * ways: through the static controller field and through its LocalBinder. It registers one receiver
 * for the disconnect and device-click actions, and each action raises an alert. An alert is a
 * max-priority notification, a sound and a system-alert dialog whose buttons stop that sound. The
 * mediaPlayer field is shared by startSound and stopSound, so a new sound ends the previous one.
 * onStartCommand may swap in a new controller, and onDestroy unregisters the receiver, stops sound
 * and disconnects the controller.
 */
package com.quavevia.maxstone.core;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.ui.WelcomeActivity;

public class ControlService extends Service {
	private static final String TAG = "ControlService";
	/**
	 * Shared with callers outside the service; it stays null until onCreate runs on API 18 or
	 * later, and getController then only logs a warning and still returns null.
	 */
	public static MaxstoneController controller = null;
	public static MaxstoneController getController() {
		if(controller == null) {
			Log.w(TAG, "controller is not initialized!");
		}
		return controller;
	}
    /**
     * Android reads this as delay, on, off, on, off, on, giving three 500 ms pulses each preceded
     * by a 500 ms pause.
     */
    private static final long[] NOTIFICATION_VIBRATE_PATTERN = new long[]{500, 500, 500, 500, 500, 500};
	
    /**
     * In-process clients get the service or its controller; getMaxstoneController returns null
     * wherever onCreate created none.
     */
    public class LocalBinder extends Binder {
    	public ControlService getService() {
    		return ControlService.this;
    	}
    	public MaxstoneController getMaxstoneController() {
    		return maxstoneController;
    	}
    }

	private final IBinder mBinder = new LocalBinder();
	private MaxstoneController maxstoneController;
	private MediaPlayer mediaPlayer;

	/**
	 * Both broadcast actions end up here, each with its own message and sound resource.
	 */
	private void sendAlert(int msgRes, int soundRes) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(msgRes))
				.setTicker(getString(msgRes))
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setVibrate(NOTIFICATION_VIBRATE_PATTERN)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setPriority(Notification.PRIORITY_MAX);
		
		Intent resultIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse one PendingIntent
		// instead of creating a new one each time.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotifyMgr = 
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 111 means a later alert replaces the earlier notification rather than
		// adding a second one.
		mNotifyMgr.notify(111, mBuilder.build());
		startSound(soundRes);
		
		// The dialog is built from the application context, not an Activity, so it needs the
		// system-alert window type set below before show can attach it.
		AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext())
				.setIcon(R.drawable.ic_notification)
				.setTitle(R.string.app_name)
				.setMessage(msgRes)
				.setPositiveButton(R.string.dialog_button_ignore,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stopSound();
							}
						}).setNegativeButton(R.string.dialog_button_show,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										stopSound();
										Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
										// Starting an activity from a non-Activity context
										// requires FLAG_ACTIVITY_NEW_TASK.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplication().startActivity(intent);
									}
								}).create();
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
	}
    
    /**
     * Stopping first keeps at most one player alive; if MediaPlayer.create returns null, no sound
     * plays and the field stays null.
     */
    private void startSound(int resId) {
    	stopSound();
		mediaPlayer = MediaPlayer.create(this, resId);
		if(mediaPlayer != null) {
			mediaPlayer.start();
		}
    }

    /**
     * Releasing frees the player's native resources, and nulling the field makes repeated calls,
     * as from both dialog buttons and onDestroy, do nothing.
     */
    private void stopSound() {
    	if(mediaPlayer != null) {
    		if(mediaPlayer.isPlaying()) {
    			mediaPlayer.stop();
    		}
        	mediaPlayer.release();
        	mediaPlayer = null;
    	}
    }
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		
		// JELLY_BEAN_MR2 is API 18, the first level with Android's BLE API; below it both
		// controller fields stay null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			maxstoneController = new MaxstoneControllerAndroidBLEImpl(this);
			controller = maxstoneController;
		} else {
			Log.e(TAG, "not support version.");
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Protocol.Action.BT_DISCONNECTED);
		intentFilter.addAction(Protocol.Action.DEVICE_CLICK);
		// The value -2 is below the default of 0, so for ordered broadcasts of these actions,
		// higher-priority receivers run before this one.
		intentFilter.setPriority(-2);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// This pairs with the registration in onCreate; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(broadcastReceiver);
		stopSound();
		// The static field is kept equal to maxstoneController by onCreate and onStartCommand, so
		// this disconnects the current controller.
		if(controller != null) {
			controller.disconnect();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Every bind receives the same LocalBinder instance.
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// The controller is reused only in state 4 or 0. Any other state gets a fresh controller,
		// and the static field is updated to match. Below API 18 there is none to replace.
		if(maxstoneController != null
				&& maxstoneController.getState() != MaxstoneController.CONTROLLER_STATE_LOGIN
				&& maxstoneController.getState() != MaxstoneController.CONTROLLER_STATE_DISCONNECT) {
			maxstoneController = new MaxstoneControllerAndroidBLEImpl(this);
			controller = maxstoneController;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the main thread, which is where sendAlert shows its dialog; any action other than
	 * the two registered ones is ignored.
	 */
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "receive action:" + action);
			if(TextUtils.equals(action, Protocol.Action.BT_DISCONNECTED)) {
				sendAlert(R.string.dialog_msg_disconnect, R.raw.disconnect);
			} else if(TextUtils.equals(action, Protocol.Action.DEVICE_CLICK)) {
				sendAlert(R.string.dialog_msg_find_phone, R.raw.find_phone);
			}
		}
	};
}

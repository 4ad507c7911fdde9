/*
 * Base for the app's screens: it caches the controller, shows and edits the camera brand, and
 * reacts to Bluetooth disconnect broadcasts. onResume registers an ordered-broadcast receiver and
 * refetches the controller from ControlService, and onPause unregisters the receiver, so
 * subclasses must call through to both. A subclass opts into the brand label with
 * setCameraSelector. The brand chooser's result is written back to the device-info manager in
 * onActivityResult, and a disconnect leads back to WelcomeActivity.
 */
package com.quavevia.maxstone.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.ui.subview.CameraTypeSelectorActivity;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.UiUtils;

public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";
    /**
     * Stays null until setCameraSelector is called, and every method that touches it checks for
     * null first.
     */
    protected TextView mtvCameraSelector;
    public static final int RQ_TIMELAPSE = 0x11;  //<定时
    public static final int RQ_BULB_AUTO = 0x12; //<自动B门
    public static final int RQ_BULB_MANUAL = 0x13; //<手动B门
    public static final int RQ_VIDEO = 0x14; //<视频模式
    protected static final int SCAN_TIMEOUT = 6000;
    private static final int RQ_SELECT_CAMERA_TYPE = 0x100;//<选择相机品牌的请求码
    protected static final int RQ_BLUETOOTH_ENABLE = 0x1000;
    protected MaxstoneController mController;
    /**
     * Fetches the controller from ControlService on first use and caches it; onResume overwrites
     * the cache on every resume.
     */
    public MaxstoneController getController() {
        if (mController == null) {
            mController = ControlService.getController();
        }
        return mController;
    }

    /**
     * tv shows the brand and v receives taps; they may be the same view, as in MissionActivity. A
     * tap opens the chooser only while the mission mode is READY.
     */
    protected void setCameraSelector(TextView tv, View v) {
        this.mtvCameraSelector = tv;
        showCameraType();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果任务模式非就绪则不进入
                if (MaxstoneController.MissionMode.READY == getController().getMissionManager()
                        .getMode()) {
                    Intent intent = new Intent(BaseActivity.this, CameraTypeSelectorActivity.class);
                    startActivityForResult(intent, RQ_SELECT_CAMERA_TYPE);//选择品牌
                }
            }
        });
    }

    /**
     * Picks the text in order: the brand from the controller's device-info manager, else the value
     * stored under CAMERA_BRAND, else an empty string. It reads the mController field directly, so
     * until onResume or getController sets it, only the stored value is used. It also makes the
     * label visible.
     */
    void showCameraType() {
        String brandName = null;
        if (null != mController) {
            MaxstoneController.CameraBrand brand = mController.getDeviceInfoManager().getCameraBrand();//尝试从连接直接的信息管理中获取相机品牌
            if (null != brand) {
                brandName = String.valueOf(brand);
            }
        }
        if (TextUtils.isEmpty(brandName)) {
            brandName = StorageUtils.getValue(StoreKey.CAMERA_BRAND);//则从本地配置中获取
        }
        //如果brandName为null转为""字符串
        if (TextUtils.isEmpty(brandName)) {
            brandName = "";
        }
        if (null != mtvCameraSelector) {
            mtvCameraSelector.setVisibility(View.VISIBLE);
            mtvCameraSelector.setText(brandName);
        }
    }


    /**
     * Fetches the controller lazily, like getController; returns false when there is none or its
     * state is anything but logged in.
     */
    protected boolean isLogin() {
        boolean res = false;
        if (null == mController) {
            mController = ControlService.getController();
        }
        if (null != mController) {
            // 状态4表示已连接
            if (mController.getState() == MaxstoneController.CONTROLLER_STATE_LOGIN) {
                res = true;
            }
        }
        return res;
    }


    @Deprecated
    protected boolean checkConnection() {
        boolean result = false;
        if (null == mController) {
            mController = ControlService.getController();
        }
        if (null != mController) {
            //如果连接失效则自动进行搜索
            if (mController.getState() == MaxstoneController.CONTROLLER_STATE_DISCONNECT) {
                Log.v(TAG, "Connection dead, go to scan..., mControllerState=" + mController
                        .getState());
                mController.scan(SCAN_TIMEOUT);

            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * An active disconnect goes straight to the welcome screen; any other disconnect first shows a
     * dialog whose click listener does the same.
     */
    protected void onActionBluetoothDisconnected() {
        Log.v(TAG, "onActionBluetoothDisconnected");
        if (getController().isActiveDisconnect()) {
            gotoScanActivity();
        } else {
            UiUtils.openDialog(this, this.getString(R.string.dialog_msg_disconnect),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoScanActivity();
                        }
                    }, null);
        }


    }

    /**
     * Does nothing on WelcomeActivity itself, so a disconnect seen there does not reopen it.
     * Elsewhere it opens WelcomeActivity with both the welcome and auto-connect flags off.
     */
    protected void gotoScanActivity() {
        if(this instanceof WelcomeActivity){
            Log.v(TAG,"this is Welcome activity.");
        }else{
            Bundle bundle = new Bundle();
            bundle.putBoolean(WelcomeActivity.BUNDLE_DATA_SHOW_WELCOME, false);
            bundle.putBoolean(WelcomeActivity.BUNDLE_DATA_AUTO_CONNECT, false);
            UiUtils.gotoActivity(this, WelcomeActivity.class, bundle, true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult,requestCode:" + requestCode + ",resultCode:" + resultCode +
                ",intent:" + data);
        switch (requestCode) {
            case RQ_SELECT_CAMERA_TYPE:
                if (RESULT_OK == resultCode) {
                    String cameraBrand = data.getStringExtra(CameraTypeSelectorActivity.EXTRA_CAMERA_BRAND);//返回结果相机品牌
                    Log.v(TAG, "cameraBrand:" + cameraBrand);
                    // Skips the update when the chooser returns an empty name or the brand already
                    // in use; e.g. picking the current brand leaves the device and the label
                    // untouched.
                    if (!TextUtils.isEmpty(cameraBrand) && !TextUtils.equals(cameraBrand, String
                            .valueOf(mController.getDeviceInfoManager().getCameraBrand()))) {
                        boolean ret = mController.getDeviceInfoManager().updateCameraBrand
                                (cameraBrand);
                        if (!ret) {
                            Log.e(TAG, "updateCameraBrand Error,CameraBrand:" + cameraBrand);
                        }
                        // Redraws even after a failed update, so the label then shows whatever
                        // brand the device-info manager still reports.
                        showCameraType();
                    }

                }
                break;
        }
    }


    /**
     * Aborts the ordered broadcast for both actions, so lower-priority receivers don't get them
     * while this screen is resumed; only BT_DISCONNECTED is handled here.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "receive action:" + action);
            if (TextUtils.equals(action, Protocol.Action.BT_DISCONNECTED)) {
                onActionBluetoothDisconnected();//处理意外断开连接
                abortBroadcast();
            } else if (TextUtils.equals(action, Protocol.Action.DEVICE_CLICK)) {
                abortBroadcast();
            }
        }
    };

    protected void hideCameraType() {
        if (null != mtvCameraSelector) {
            Log.v(TAG, "hideCameraSelector");
            mtvCameraSelector.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        StorageUtils.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        //定义意图过滤器来接收相关Action
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Protocol.Action.BT_DISCONNECTED);
        intentFilter.addAction(Protocol.Action.DEVICE_CLICK);
        //设置接受的广播优先级
        intentFilter.setPriority(-1);
        registerReceiver(mBroadcastReceiver, intentFilter);

        //当前activity恢复时重新从ControlService中获取当前控制连接
        mController = ControlService.getController();
        updateCameraBrand();
    }

    /**
     * Refreshes the label only while it is visible, so a label hidden with hideCameraType stays
     * hidden across resumes.
     */
    private void updateCameraBrand() {
        if (mtvCameraSelector != null && mtvCameraSelector.getVisibility() == View.VISIBLE) {
            showCameraType();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
    }

}

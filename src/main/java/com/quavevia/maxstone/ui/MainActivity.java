/*
 * Runs the main screen: a bottom bar swaps the shutter, mode and find fragments into one content
 * frame, and a side drawer shows device, task, sensor and sun/moon readings. Core broadcasts feed
 * the sensor and camera fields. Location fixes feed the sun times, computed on the UI thread, and
 * the moon data, computed on a background AsyncTask. The mission manager's mode drives a
 * one-second Timer whose ticks are posted back to the UI thread. onResume restores saved label
 * texts, registers the receiver and reloads units; onPause saves them, unregisters and stops
 * location updates. Fragment callbacks for firing and finding are answered here and passed to the
 * controller.
 */
package com.quavevia.maxstone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.core.SensorManager;
import com.quavevia.maxstone.ui.mainfragment.FindFragment;
import com.quavevia.maxstone.ui.mainfragment.ModeFragment;
import com.quavevia.maxstone.ui.mainfragment.ShutterFragment;
import com.quavevia.maxstone.ui.subview.SettingsActivity;
import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.SunMoonUtils;
import com.quavevia.maxstone.utils.UiUtils;
import com.quavevia.maxstone.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for the shutter and find fragments and for every view in CLICKABLE_VIEWS.
 * Firing is allowed only while the mission mode is READY; the find callbacks go straight to the
 * controller.
 */
public class MainActivity extends BaseActivity implements ShutterFragment.OnFireListener,
        FindFragment.OnSearchListener,View.OnClickListener {
    private static final String TAG="MainActivity";
    /**
     * Values stored in currentFragment. They decide which bottom tab is highlighted and whether a
     * camera brand change is shown at once.
     */
    private static final int FRAGMENT_SHUTTER = 0;
    private static final int FRAGMENT_MODE = 1;
    private static final int FRAGMENT_FIND = 2;
    private static final int FRAGMENT_SELFIE = 3;
    private DrawerLayout drawerLayout;
    private ImageView icBattery;
    private View drawerView;
    private TextView tvSunUp;
    private TextView tvSunDown;
    private TextView tvMoonUp;
    private TextView tvMoonDown;
    private ImageView icMoon;
    private TextView tvMoonIlluminate;
    private TextView tvDeviceName;
    private TextView tvTaskTimer;
    private TextView tvTitle;
    private TextView tvTaskState;
    /**
     * Created by startTimer and cancelled by stopTimer, drawerClosed and onDestroy. The reference
     * is kept after cancel, so a non-null value does not mean the timer is still ticking.
     */
    private Timer timer;
    /**
     * Built with the activity, so it posts to the UI thread. The Timer thread goes through it
     * because views may only be touched on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Each id gets this activity as its click listener in bindSubViews, so each one needs a case
     * in onClick. An id without a case falls to the warning in the default branch.
     */
    private static final int[] CLICKABLE_VIEWS = {R.id.tvMenu, R.id.tvTitle, R.id.tvShutter, R.id.tvMode, R.id.tvFind, R.id.tvSelfie,
    R.id.llTaskStatus,R.id.llSettings};
    /**
     * Counts title taps for the whole life of the activity and is never reset. The modulo test in
     * onClick fires on taps 7, 14, 21 and so on.
     */
    private int titleClickCnt = 0;
    private TextView tvTemperatureInt;
    private TextView tvTemperatureDecimal;
    private TextView tvTemperatureUnit;
    private TextView tvAltitudeDecimal;
    private TextView tvAltitudeUnit;
    private TextView tvPressureUnit;
    private TextView tvPressureDecimal;
    private TextView tvAltitudeInt;
    private TextView tvPressureInt;
    /**
     * Unit strings loaded from storage in onResume. They are passed to the sensor manager getters,
     * which return values in that unit, and are copied to the unit labels. A null unit leaves its
     * label as it was.
     */
    private String pUnit;
    private String tUnit;
    private String aUnit;
    /**
     * Set by the three show methods before updateBottomMenuStatus runs, because that method and
     * the broadcast receiver read it.
     */
    private int currentFragment;
    private TextView mtvShutter;
    private TextView mtvMode;
    private TextView mtvFind;

    private void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    /**
     * The find and mode tabs hide the camera type, and only the shutter tab shows it. Each tab
     * switch replaces whatever fragment is in content_frame with the one returned by that tab's
     * getInstance.
     */
    private void showFindFragment(){
        Log.v(TAG,"showFindFragment");
        currentFragment = FRAGMENT_FIND;
        tvTitle.setText(R.string.moudle_name_find);
        updateBottomMenuStatus();
        hideCameraType();
        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                FindFragment.getInstance()).commit();
    }

    private void showModeFragment(){
        Log.v(TAG,"showModeFragment");

        currentFragment = FRAGMENT_MODE;
        tvTitle.setText(R.string.moudle_name_mode);
        updateBottomMenuStatus();
        hideCameraType();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, ModeFragment.getInstance()).commit();
    }

    private void showShutterFragment(){
        Log.v(TAG,"showShutterFragment");
        currentFragment = FRAGMENT_SHUTTER;
        showCameraType();
        tvTitle.setText(R.string.moudle_name_shutter);
        updateBottomMenuStatus();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, ShutterFragment.getInstance()).commit();
    }

    /**
     * Exactly one of the three tabs gets the red focus icon and text when currentFragment matches
     * it. The other two are reset to gray. The selfie entry opens an activity, so it has no focus
     * state here.
     */
    private void updateBottomMenuStatus() {
        int focusColor = getResources().getColor(R.color.red);
        int unfocusColor = getResources().getColor(android.R.color.darker_gray);

        if (currentFragment == FRAGMENT_SHUTTER) {
            mtvShutter.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.shutter_focus,0,0);
            mtvShutter.setTextColor(focusColor);
        } else {
            mtvShutter.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.shutter_unfocus,0,0);
            mtvShutter.setTextColor(unfocusColor);
        }
        if (currentFragment == FRAGMENT_MODE) {
            mtvMode.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.mode_focus,0,0);
            mtvMode.setTextColor(focusColor);
        } else {
            mtvMode.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.mode_unfocus,0,0);
            mtvMode.setTextColor(unfocusColor);
        }
        if (currentFragment == FRAGMENT_FIND) {
            mtvFind.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.find_focus,0,0);
            mtvFind.setTextColor(focusColor);
        } else {
            mtvFind.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.find_unfocus,0,0);
            mtvFind.setTextColor(unfocusColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG,"requestCode:"+requestCode+",resultCode:"+resultCode+",data="+data);
        switch (requestCode) {
            case RQ_TIMELAPSE:
                break;
            case RQ_BULB_AUTO:
                break;
            case RQ_BULB_MANUAL:
                break;
            case RQ_VIDEO:
                break;
            default:
                Log.w(TAG,"UNKNOWN REQUEST CODE:"+requestCode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindSubViews();
        showShutterFragment();
    }

    /**
     * Only two actions are listened for. The receiver is registered on each onResume and
     * unregistered in onPause, so broadcasts are missed while the activity is paused.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Protocol.Action.CAMERA_BRAND_CHANGED);
        filter.addAction(Protocol.Action.SENSOR_UPDATE);
        registerReceiver(mBroadcastReceiver,filter);
    }

    private void bindSubViews(){
        // The layout has to be set before any findViewById call, or each lookup would return null.
        setContentView(R.layout.activity_main);

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Opening the drawer refreshes its contents, starts the task timer and starts the sensors.
        // Closing it cancels the timer and slows the sensors, so drawer data is only kept fresh
        // while it is visible.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        drawerView = findViewById(R.id.left_drawer);
        tvSunUp = (TextView) drawerLayout.findViewById(R.id.tv_sun_up);
        tvSunDown = (TextView) drawerLayout.findViewById(R.id.tv_sun_down);
        tvMoonUp = (TextView) drawerLayout.findViewById(R.id.tv_moon_up);
        tvMoonDown = (TextView) drawerLayout.findViewById(R.id.tv_moon_down);
        icMoon =  (ImageView) drawerLayout.findViewById(R.id.ic_moon);
        tvMoonIlluminate = (TextView) drawerLayout.findViewById(R.id.tvIlluminate);
        icBattery = (ImageView) drawerLayout.findViewById(R.id.ic_battery);
        tvDeviceName = (TextView) drawerLayout.findViewById(R.id.tv_device_name);
        tvTaskState = (TextView) drawerLayout.findViewById(R.id.tv_slide_menu_state);
        tvTaskTimer = (TextView) drawerLayout.findViewById(R.id.tv_slide_menu_left_time);
        tvTemperatureInt = (TextView) drawerLayout.findViewById(R.id.tvSideMenuTemperatureInt);
        tvTemperatureDecimal = (TextView) drawerLayout.findViewById(R.id.tvSideMenuTemperatureDecimal);
        tvTemperatureUnit = (TextView) drawerLayout.findViewById(R.id.tvSideMenuTemperatureUnit);
        tvPressureInt = (TextView) drawerLayout.findViewById(R.id.tvSideMenuBaroInt);
        tvPressureDecimal = (TextView) drawerLayout.findViewById(R.id.tvSideMenuBaroDecimal);
        tvPressureUnit = (TextView) drawerLayout.findViewById(R.id.tvSideMenuBaroUnit);
        tvAltitudeInt = (TextView) drawerLayout.findViewById(R.id.tvSideMenuElevationInt);
        tvAltitudeDecimal = (TextView) drawerLayout.findViewById(R.id.tvSideMenuElevationDecimal);
        tvAltitudeUnit = (TextView) drawerLayout.findViewById(R.id.tvSideMenuElevationUnit);
        for (int vid : CLICKABLE_VIEWS) {
            findViewById(vid).setOnClickListener(this);
        }

        TextView tvCamera = (TextView)findViewById(R.id.tvCamera);
        // Passes the same view twice to the base class selector. Its behaviour is set there.
        setCameraSelector(tvCamera,tvCamera);
        mtvShutter = (TextView) findViewById(R.id.tvShutter);
        mtvMode = (TextView) findViewById(R.id.tvMode);
        mtvFind = (TextView) findViewById(R.id.tvFind);
    }



    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "receive action:" + action);
            if (TextUtils.equals(action, Protocol.Action.CAMERA_BRAND_CHANGED)) {
                // A brand change while the mode or find tab is showing is not displayed until
                // showShutterFragment runs again.
                if (currentFragment == FRAGMENT_SHUTTER) {
                    showCameraType();
                }
            } else if (TextUtils.equals(action, Protocol.Action.SENSOR_UPDATE)) {
                // Receivers registered this way run on the UI thread after onResume has finished.
                // So updateSensorUnit has already loaded the units used in the getter calls below.
                SensorManager sensorManager = getController().getSensorManager();
                int temperature = sensorManager.getTemperature(tUnit);
                // Temperature arrives in hundredths of a unit. The minus sign goes on the whole
                // part and Math.abs keeps it off the fraction, so 2345 shows "23" and "45", 2508
                // shows "25" and "08", -1234 shows "-12" and "34", and -50 shows "-0" and "50".
                tvTemperatureInt.setText((temperature < 0 ? "-" : "") + Math.abs(temperature / 100));
                tvTemperatureDecimal.setText(String.format("%02d", Math.abs(temperature % 100)));

                if (tUnit != null) {
                    tvTemperatureUnit.setText(tUnit);
                }

                long pressure = sensorManager.getPressure(pUnit);
                // Pressure also arrives in hundredths, so 101325 shows "1013" and "25". The whole
                // part keeps whatever sign long division gives, and Math.abs is applied only to
                // the fraction.
                tvPressureInt.setText(String.valueOf(pressure / 100));
                tvPressureDecimal.setText(String.format("%02d", Math.abs(pressure % 100)));

                if (pUnit != null) {
                    tvPressureUnit.setText(pUnit);
                }

                // Altitude is scaled by ten and rounded to one decimal before splitting, so 123.46
                // becomes 1235 and shows "123" and "5", and -0.4 shows "-0" and "4".
                int altitude = (int) Math.round(sensorManager.getAltitude(aUnit) * 10.0);
                tvAltitudeInt.setText((altitude < 0 ? "-" : "") + Math.abs(altitude / 10));
                tvAltitudeDecimal.setText(String.valueOf(Math.abs(altitude % 10)));

                if (aUnit != null) {
                    tvAltitudeUnit.setText(aUnit);
                }
            }
        }
    };



    /**
     * Registered by updateSunMoon and removed in onPause. Each fix recomputes the sun times on the
     * UI thread and starts a moon task for the new coordinates.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.v(TAG,"location : " + location);
            updateSun(location.getLatitude(), location.getLongitude());
            updateMoon(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    private LocationManager locationManager;

    /**
     * Posted through handler once per Timer tick, so updateSlideMenuTimer always runs on the UI
     * thread.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateSlideMenuTimer();
        }
    };

     /**
      * Countdown modes show the remaining time. When it reaches 0, the timer stops and the label
      * switches to no task, while 00:00:00 is still drawn. Manual bulb falls through to video and
      * shows elapsed time instead. Any other mode, READY included, stops the timer and shows
      * 00:00:00.
      */
     private void updateSlideMenuTimer() {
         long time;
        switch (mController.getMissionManager().getMode()) {
            case TIMELAPSE:
            case BULB_AUTO:
                time = mController.getMissionManager().getTimeRemaining();
                if (time == 0){
                    stopTimer();
                    tvTaskState.setText(R.string.task_name_no_task);
                }
                break;
            case BULB_MANUAL:
                // time counting up
            case VIDEO:
                time = mController.getMissionManager().getTimeLapse();
                break;
            default:
                time = 0;
                stopTimer();
                break;
        }
        // A negative time flips the label's visibility on every one-second tick, so "--:--:--"
        // blinks. Zero or positive always forces it visible again.
        if ( time < 0) {
            if ( tvTaskTimer.getVisibility() == View.VISIBLE)
                tvTaskTimer.setVisibility(View.INVISIBLE);
            else
                tvTaskTimer.setVisibility(View.VISIBLE);
            tvTaskTimer.setText("--:--:--");
        } else {
            if ( tvTaskTimer.getVisibility() != View.VISIBLE)
                tvTaskTimer.setVisibility(View.VISIBLE);
            tvTaskTimer.setText(String.format("%02d:%02d:%02d",
                    Utils.getHour(time),
                    Utils.getMinute(time),
                    Utils.getSecond(time)
            ));
        }
    }

    /**
     * Cancels the timer but keeps the reference. startTimer later sees it as non-null, logs a
     * warning and cancels it again before making a new one.
     */
    private void stopTimer() {
        if (timer != null)
            timer.cancel();
    }

    private void drawerClosed() {
        if (timer != null) {
            timer.cancel();
        }
        // Null-checked because onPause calls this with the drawer closed, whatever the
        // controller's state is.
        if (getController() != null && getController().getSensorManager() != null)
            getController().getSensorManager().slowDown();
    }

    /**
     * Called both from the drawer listener and from onResume when the drawer is already open. The
     * order puts the labels in place before showTaskStatus starts the timer.
     */
    private void drawerOpened() {
        updateSlideMenuTitleInfo();
        showTaskStatus();
        getController().getSensorManager().start();
    }

    private void updateSlideMenuTitleInfo() {
        updateBatteryIcon(mController.getDeviceInfoManager().getBattery());

        String deviceName = mController.getDeviceInfoManager().getName();
        // A null name keeps the text that restoreState put back from the last session.
        if (deviceName != null) {
            tvDeviceName.setText(deviceName);
        }
        updateSunMoon();
    }

    private  void updateSunMoon() {
        // The LocationManager is looked up and registered once per resume, because onPause removes
        // the listener and clears this field. The request asks for network fixes no more often
        // than every 600000 ms (ten minutes) or 10000 m moved.
        if (locationManager == null) {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 600000L,
                    10000.0F, locationListener);
        }
        // The last network fix is preferred and GPS is the fallback. If both are null, the sun and
        // moon labels keep their restored text until the listener gets a fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location != null) {
            Log.i(TAG,"location:"+location);
            updateSun(location.getLatitude(), location.getLongitude());
            updateMoon(location.getLatitude(), location.getLongitude());
        } else {
            Log.v(TAG,"get last location failed");
        }
    }

    private UpdateMoonAsyncTask updateMoonAsyncTask;
    /**
     * A running or finished task for exactly the same coordinates makes this call return early.
     * Different coordinates hand the old task to Utils.finishAsyncTask before a new one starts.
     * The field is never cleared, so repeated fixes at one spot do not recompute the moon.
     */
    private void updateMoon(double latitude, double longitude) {
        if (updateMoonAsyncTask != null) {
            if (latitude != updateMoonAsyncTask.latitude || longitude != updateMoonAsyncTask.longitude) {
                Utils.finishAsyncTask(updateMoonAsyncTask, true);
            } else {
                Log.d(TAG,"duplicate updateMoon");
                return;
            }
        }
        updateMoonAsyncTask = new UpdateMoonAsyncTask(latitude, longitude);
        updateMoonAsyncTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude, longitude);
    }

    /**
     * The coordinates are stored twice: as fields, used for the duplicate check in updateMoon, and
     * as execute parameters, read by doInBackground.
     */
    class UpdateMoonAsyncTask extends AsyncTask<Double, Void, SunMoonUtils.MoonInfo> {
        double latitude;
        double longitude;
        public UpdateMoonAsyncTask(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onCancelled(SunMoonUtils.MoonInfo moonInfo) {
            Log.d(TAG,"onCancelled");
        }

        @Override
        protected SunMoonUtils.MoonInfo doInBackground(Double... params) {
            // An interrupted calculation returns null, and onPostExecute then leaves every moon
            // label unchanged.
            SunMoonUtils.MoonInfo moonInfo = null;
            try {
                moonInfo = SunMoonUtils.getMoonInfo(params[0], params[1]);
            } catch (InterruptedException e) {
                Log.d(TAG,"interrupted");
            }
            return moonInfo;
        }

        @Override
        protected void onPostExecute(SunMoonUtils.MoonInfo moonInfo) {
            // Each missing rise, set or illumination value gets a dash placeholder rather than
            // keeping stale text. For example, illumination 73.46 shows "73.5" and a rise at 6:05
            // shows "06:05".
            if (moonInfo != null) {
                Log.v(TAG," moon info = "+moonInfo);
                if (moonInfo.illuminate != null) {
                    tvMoonIlluminate.setText(String.format("%.1f",moonInfo.illuminate));
                } else {
                    tvMoonIlluminate.setText("--.-");
                }

                if (moonInfo.rise != null) {
                    tvMoonUp.setText(String.format("%02d:%02d", moonInfo.rise.get(Calendar.HOUR_OF_DAY),
                            moonInfo.rise.get(Calendar.MINUTE)));
                } else {
                    tvMoonUp.setText("--:--");
                }

                if (moonInfo.set != null) {
                    tvMoonDown.setText(String.format("%02d:%02d", moonInfo.set.get(Calendar.HOUR_OF_DAY),
                            moonInfo.set.get(Calendar.MINUTE)));
                } else {
                    tvMoonDown.setText("--:--");
                }

                // Eight phase names map to icons. Any other string is logged as an error and the
                // previous icon stays.
                if (TextUtils.equals(moonInfo.moonphase, "waxinggibbous")) {
                    icMoon.setImageResource(R.drawable.ic_waxinggibbous);
                } else if (TextUtils.equals(moonInfo.moonphase, "fullmoon")) {
                    icMoon.setImageResource(R.drawable.ic_fullmoon);
                } else if (TextUtils.equals(moonInfo.moonphase, "thirdquarter")) {
                    icMoon.setImageResource(R.drawable.ic_thirdquarter);
                } else if (TextUtils.equals(moonInfo.moonphase, "waningcrescent")) {
                    icMoon.setImageResource(R.drawable.ic_waningcrescent);
                } else if (TextUtils.equals(moonInfo.moonphase, "newmoon")) {
                    icMoon.setImageResource(R.drawable.ic_newmoon);
                } else if (TextUtils.equals(moonInfo.moonphase, "firstquarter")) {
                    icMoon.setImageResource(R.drawable.ic_firstquarter);
                } else if (TextUtils.equals(moonInfo.moonphase, "waninggibbous")) {
                    icMoon.setImageResource(R.drawable.ic_waninggibbous);
                } else if (TextUtils.equals(moonInfo.moonphase, "waxingcrescent")) {
                    icMoon.setImageResource(R.drawable.ic_waxingcrescent);
                } else {
                    Log.e(TAG,"Unknown MoonPhase:"+moonInfo.moonphase);
                }
            }
        }
    }

    /**
     * Runs on the UI thread, unlike the moon calculation. Both times are shown as 24-hour HH:mm,
     * so a set at 19:07 reads "19:07".
     */
    private void updateSun(double latitude, double longitude) {
        SunMoonUtils.SunInfo sunInfo = SunMoonUtils.getSunInfo(latitude, longitude);
        tvSunUp.setText(String.format("%02d:%02d", sunInfo.rise.get(Calendar.HOUR_OF_DAY), sunInfo.rise.get(Calendar.MINUTE)));
        tvSunDown.setText(String.format("%02d:%02d", sunInfo.set.get(Calendar.HOUR_OF_DAY), sunInfo.set.get(Calendar.MINUTE)));
    }

    /**
     * The checks use strict greater-than, so 51 and up gets level 1, 31 to 50 level 2, 11 to 30
     * level 3, and 10 or less, zero or negative included, level 4.
     */
    private void updateBatteryIcon(int battery) {
        if (battery > 50) {
            icBattery.setImageResource(R.drawable.ic_battery1);
        } else if (battery > 30) {
            icBattery.setImageResource(R.drawable.ic_battery2);
        } else if (battery > 10) {
            icBattery.setImageResource(R.drawable.ic_battery3);
        } else {
            icBattery.setImageResource(R.drawable.ic_battery4);
        }
    }

    /**
     * A fresh Timer is made every time because a cancelled Timer cannot be rescheduled. A delay of
     * 0 makes the first tick run at once, then every 1000 ms at a fixed rate.
     */
    private void startTimer() {
        if (timer != null) {
            Log.w(TAG,"timer is not null");
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(timerRunnable);
            }
        }, 0, 1000);
    }

    /**
     * Unknown modes leave both the label and the timer untouched. An active task starts the
     * per-second ticks. READY draws once through updateSlideMenuTimer, which hits its default case
     * and shows 00:00:00.
     */
    private void showTaskStatus() {
        int taskNameResId = -1;
        switch (mController.getMissionManager().getMode()) {
            case TIMELAPSE:
                taskNameResId = R.string.task_name_timelapse;
                break;
            case BULB_AUTO:
                taskNameResId = R.string.task_name_bulbauto;
                break;
            case BULB_MANUAL:
                taskNameResId = R.string.task_name_bulbmanual;
                break;
            case VIDEO:
                taskNameResId = R.string.task_name_video;
                break;
            case READY:
                taskNameResId = R.string.task_name_no_task;
                break;
            default:
                taskNameResId = -1;
                break;
        }
        if (taskNameResId != -1) {
            tvTaskState.setText(taskNameResId);
            Log.v(TAG,"task status:"+getString(taskNameResId));
            if (taskNameResId != R.string.task_name_no_task) {
                startTimer();
            } else {
                updateSlideMenuTimer();
            }
        }
    }


    @Override
    public boolean onFire(int delayedSeconds) {
        Log.v(TAG,"onFire, delayed:"+delayedSeconds);
        boolean ret = true;
        if (!checkTaskState()){
            Log.w(TAG,"device is busy, can not fire.");
            ret = false;
        } else {
            ret = mController.fire(delayedSeconds);
            if (!ret) {
                Log.e(TAG, "fire failed.");
            }
        }
        return ret;
    }

    /**
     * Only READY counts as idle. Every other mode shows the busy dialog, and the caller must not
     * fire.
     */
    private boolean checkTaskState() {
        boolean result = true;
        if (mController.getMissionManager().getMode() != MaxstoneController.MissionMode.READY) {
            Log.w(TAG,"device is busy");
            UiUtils.openDialog(this,
                    getResources().getString(R.string.task_text_tips1),
                    null,
                    null);
            result = false;

        }
        return result;
    }

    @Override
    protected boolean checkConnection() {
        Log.v(TAG,"checkConnection");
        boolean result = true;

        if (!super.checkConnection()) {
            gotoScanActivity();
            result = false;
        }

        return result;
    }

    @Override
    protected void onResume() {
        Log.v(TAG,"onResume");
        super.onResume();
        restoreState();
        registerReceiver();
        checkConnection();
        if (drawerLayout.isDrawerOpen(drawerView)) {
             drawerOpened();
        }
        if (getController() != null && getController().getSensorManager() != null)
            getController().getSensorManager().resume();
        updateSensorUnit();
    }

    private void updateSensorUnit() {
        tUnit = StorageUtils.getValue(StoreKey.TEMPERATURE_UNIT);
        pUnit = StorageUtils.getValue(StoreKey.PRESSURE_UNIT);
        aUnit = StorageUtils.getValue(StoreKey.ALTITUDE_UNIT);
    }

    /**
     * The same list feeds both save and restore under one storage key, so both see the views in
     * the same order. A view added here is saved and restored together.
     */
    private List<View> getPersistentStateViews() {
        return Arrays.asList(new View[]{tvSunUp,tvSunDown,tvMoonDown,tvMoonUp,tvMoonIlluminate,
                tvTaskState,tvTaskTimer,tvDeviceName,tvTemperatureInt,tvTemperatureDecimal,tvTemperatureUnit,
                tvPressureInt,tvPressureDecimal,tvPressureUnit,tvAltitudeInt,tvAltitudeDecimal,tvAltitudeUnit});
    }

    private void restoreState() {
        UiUtils.restoreTextViewState(StoreKey.MAIN_VIEW_STATE,getPersistentStateViews());
    }

    private void storeState() {
        UiUtils.saveViewState(StoreKey.MAIN_VIEW_STATE,getPersistentStateViews());
    }

    /**
     * State is saved before teardown. The receiver must be unregistered here to pair with its
     * registration in onResume. With the drawer open the timer is not cancelled here; the next
     * drawerOpened replaces it, or onDestroy cancels it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        storeState();

        unregisterReceiver(mBroadcastReceiver);
        if (!drawerLayout.isDrawerOpen(drawerView)) {
            drawerClosed();
        }
        getController().getSensorManager().slowDown();

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy");
        Utils.finishAsyncTask(updateMoonAsyncTask, true);
        stopTimer();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvMenu:
                openDrawer();
                break;
            case R.id.tvTitle:
                // every seventh tap on the title clears the pending operation queue
                if (++titleClickCnt %7 == 0) {
                    BtUtils.clearTaskQue();
                    UiUtils.toast(this,"Operation queue cleared!");
                }
                break;
            case R.id.tvShutter:
                showShutterFragment();
                break;
            case R.id.tvMode:
                showModeFragment();
                break;
            case R.id.tvFind:
                showFindFragment();
                break;
            case R.id.tvSelfie:
                showSelfie();
                break;
            case R.id.llTaskStatus:
                // The request codes match the cases in onActivityResult. READY and other
                // modes open nothing.
                switch (mController.getMissionManager().getMode()){
                    case TIMELAPSE:
                        UiUtils.gotoTaskActivityForResult(this, MissionActivity.TASK_TIMELAPSE,
                                RQ_TIMELAPSE);
                        break;
                    case BULB_AUTO:
                        UiUtils.gotoTaskActivityForResult(this, MissionActivity.TASK_BULB_AUTO,
                                RQ_BULB_AUTO);
                        break;
                    case BULB_MANUAL:
                        UiUtils.gotoTaskActivityForResult(this, MissionActivity.TASK_BULB_MANUAL,
                                RQ_BULB_MANUAL);
                        break;
                    case VIDEO:
                        UiUtils.gotoTaskActivityForResult(this, MissionActivity.TASK_VIDEO,
                                RQ_VIDEO);
                        break;
                }
                break;
            case R.id.llSettings:
                UiUtils.gotoActivity(this, SettingsActivity.class, null,false);
                break;
            default:
                Log.w(TAG,"Unknown Click Target");
                break;
        }
    }

    private void showSelfie() {
        UiUtils.gotoActivity(this,SelfieActivity.class,null,false);
    }

    @Override
    public boolean onStartSearch() {
        return mController.startBeep();
    }

    @Override
    public boolean onStopSearch() {
        return mController.stopBeep();
    }

    @Override
    public boolean onUpdateDistance() {
        return mController.readRssi();
    }
}

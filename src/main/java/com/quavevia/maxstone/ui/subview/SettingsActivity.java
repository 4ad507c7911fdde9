/*
 * Settings screen for the connected device: it shows the device name and firmware version read
 * from the controller at creation, the app's own version name, and a camera-brand row wired
 * through setCameraSelector. Tapping rows opens dialogs that rename the device, calibrate
 * altitude, or store temperature, pressure and altitude units through StorageUtils, and the
 * disconnect button asks for confirmation first. While the altitude dialog is in use, GPS location
 * updates write the reported altitude into its input field, and onPause stops those updates.
 */
package com.quavevia.maxstone.ui.subview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.ui.BaseActivity;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.UiUtils;

import java.util.Locale;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "SettingsActivity";

    /**
     * Taken from ControlService once in onCreate and used by the info rows, rename and disconnect;
     * the altitude dialog goes through getController() instead.
     */
    private MaxstoneController controller;
    private TextView tvDeviceName, tvDeviceVersion, tvAppVersion,tvCameraBrand;
    /**
     * Input of the most recently opened altitude dialog; it is null until that dialog is first
     * opened, which is why the location listener checks it.
     */
    private EditText etAltitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before bindSubViews, which reads the device name and firmware version from it
        // straight away.
        this.controller = ControlService.getController();
        setContentView(R.layout.activity_setting);
        bindSubViews();
    }

    private void bindSubViews() {
        this.tvCameraBrand = (TextView)findViewById(R.id.tvCamera);
        setCameraSelector(tvCameraBrand,findViewById(R.id.llCamera));
        this.tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
        this.tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        this.tvDeviceVersion = (TextView) findViewById(R.id.tvFirmwareVersion);
        setAppVersion();
        // Set once here; afterwards only a successful rename in showModifyDeviceName updates the
        // name view, and the firmware text is not refreshed while this screen is open.
        this.tvDeviceName.setText(controller.getDeviceInfoManager().getName());
        this.tvDeviceVersion.setText(controller.getDeviceInfoManager().getFirmwareVersion());
        //Line: Device Name
        findViewById(R.id.llDeviceName).setOnClickListener(this);
        findViewById(R.id.tvBack).setOnClickListener(this);
        findViewById(R.id.btnDisconnect).setOnClickListener(this);
        findViewById(R.id.llAltitudeCalibration).setOnClickListener(this);
        findViewById(R.id.llUnitSetting).setOnClickListener(this);
    }
    /**
     * Reads versionName of this app's own package; if the lookup throws NameNotFoundException, the
     * stack trace is printed and the view keeps its layout text.
     */
    private void setAppVersion(){
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),0);
            tvAppVersion.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    	int id = v.getId();
        switch (id){
        	case R.id.tvBack:
        		finish();
        		break;
            case R.id.llDeviceName:
                showModifyDeviceName();
                break;
            case R.id.llAltitudeCalibration:
                showAltitudeCalibration();
                break;
            case R.id.llUnitSetting:
                showSensorUnitSetting();
                break;
            case R.id.btnDisconnect:
                // Disconnects only after the user confirms; the negative button has no listener,
                // so it just closes the dialog and keeps the connection.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string.dialog_confirm_disconnect)
                        .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                controller.disconnect();
                                // Runs after disconnect() has been called, so the scan screen
                                // opens with the controller already told to drop the device.
                                gotoScanActivity();
                            }
                        }).setNegativeButton(R.string.dialog_button_no, null).show();
                break;
        }
    }



    /**
     * Preselects each radio group from the stored unit and, on OK, writes all three units back,
     * including those left unchanged.
     */
    private void showSensorUnitSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_item_unit_settings);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_setting_sensor_unit,null);
        builder.setView(v);

        final RadioGroup rgTemperature = (RadioGroup)v.findViewById(R.id.rgTemp);
        final RadioGroup rgPressure = (RadioGroup)v.findViewById(R.id.rgPress);
        final RadioGroup rgAltitude = (RadioGroup)v.findViewById(R.id.rgAlti);
        // Only an exact match with the Fahrenheit string checks F; a missing or any other stored
        // value falls back to Celsius. Pressure and altitude follow the same rule, defaulting to
        // hPa and metres.
        if(TextUtils.equals(getString(R.string.temperature_unit_f),StorageUtils.getValue(StoreKey.TEMPERATURE_UNIT))){
            rgTemperature.check(R.id.rbTempF);
        }else{
            rgTemperature.check(R.id.rbTempC);
        }
        if(TextUtils.equals(getString(R.string.pressure_unit_mbar),StorageUtils.getValue(StoreKey.PRESSURE_UNIT))){
            rgPressure.check(R.id.rbPressMbar);
        }else{
            rgPressure.check(R.id.rbPressHpa);
        }
        if(TextUtils.equals(getString(R.string.altitude_unit_ft),StorageUtils.getValue(StoreKey.ALTITUDE_UNIT))){
            rgAltitude.check(R.id.rbAltiFt);
        }else{
            rgAltitude.check(R.id.rbAltiM);
        }
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tUnit;
                // Tests for the default button, so any other checked id stores Fahrenheit; the
                // pressure and altitude choices below fall to mbar and ft the same way.
                if ( rgTemperature.getCheckedRadioButtonId() == R.id.rbTempC){
                    tUnit = getString(R.string.temperature_unit_c);
                }else{
                    tUnit = getString(R.string.temperature_unit_f);
                }
                StorageUtils.store(StoreKey.TEMPERATURE_UNIT,tUnit);
                String pUnit;
                if ( rgPressure.getCheckedRadioButtonId() == R.id.rbPressHpa){
                    pUnit = getString(R.string.pressure_unit_hpa);
                }else{
                    pUnit = getString(R.string.pressure_unit_mbar);
                }
                StorageUtils.store(StoreKey.PRESSURE_UNIT,pUnit);
                String aUnit;
                if ( rgAltitude.getCheckedRadioButtonId() == R.id.rbAltiM){
                    aUnit = getString(R.string.altitude_unit_m);
                }else{
                    aUnit = getString(R.string.altitude_unit_ft);
                }
                StorageUtils.store(StoreKey.ALTITUDE_UNIT,aUnit);
            }
        });
        // Cancel leaves all three stored units as they were.
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void showModifyDeviceName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_new_device_name);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_setting_device_name,null);
        builder.setView(v);
        final EditText input = (EditText)v.findViewById(R.id.editText);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed before the checks, so a name made only of spaces counts as empty and
                // nothing is sent.
                String newName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)
                        &&!TextUtils.equals(newName,controller.getDeviceInfoManager().getName())) {
                    // updateName reports failure as false; the label changes only on true, so
                    // after an error it keeps showing the old name.
                    if (!controller.getDeviceInfoManager().updateName(newName)) {
                        UiUtils.toast(SettingsActivity.this, "modify device name error");
                    }else{
                        tvDeviceName.setText(newName);
                    }
                }

            }
        });
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showAltitudeCalibration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_item_elevation_correction);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_setting_altitude_calibration, null);
        builder.setView(v);
        // Stored in the field rather than a local, so the GPS button, the OK button and the shared
        // location listener all use this dialog's input.
        etAltitude = (EditText) v.findViewById(R.id.etAltitude);
        Button btGPS = (Button)v.findViewById(R.id.btGPS);
        btGPS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Obtains the manager if it has not been set yet; it is also set at the end of
				// this method.
				if(locationManager==null){
			        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				}
				// Uses the GPS provider's last cached fix, which can be null when none exists; in
				// that case the field is left as it is.
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(location!=null){
					// Locale.US keeps a dot as the decimal separator, so Double.valueOf on OK can
					// parse the text; e.g. an altitude of 123.456 becomes "123.46".
					etAltitude.setText(String.format(Locale.US, "%.2f", location.getAltitude()));
					Log.v(TAG, "last location:"+location);
				}
			}
		});
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String altitudeStr = etAltitude.getText().toString().trim();
                // Empty input closes the dialog without calibrating and without an error.
                if (!altitudeStr.isEmpty()) {
                    try {
                        // Double.valueOf accepts forms such as "12", "-3.5" or "1e3"; text like
                        // "12m" throws NumberFormatException and shows the input-error toast.
                        Double altitude = Double.valueOf(altitudeStr);
                        if (altitude != null) {
                            // The parsed value is passed as typed or filled in; no unit conversion
                            // happens here.
                            getController().getSensorManager().calibrateAltitude(altitude);
                        } else {
                            UiUtils.toast(getApplicationContext(), getString(R.string.toast_msg_input_error));
                        }
                    } catch (NumberFormatException e) {
                        UiUtils.toast(getApplicationContext(), getString(R.string.toast_msg_input_error));
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
        // Registered after show() so updates fill the open dialog; a minimum time of 0 ms and a
        // minimum distance of 0 m ask for every fix the GPS provider delivers.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, listener);
    }
    /**
     * Shared by every altitude dialog; each fix overwrites the input with the altitude to two
     * decimals, replacing whatever the user typed.
     */
    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.v(TAG, "LOCATION:"+location);
            // etAltitude is null only if no altitude dialog has been opened in this activity.
            if(etAltitude!=null){
            	etAltitude.setText(String.format(Locale.US, "%.2f", location.getAltitude()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.v(TAG, "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v(TAG, "onProviderDisabled");
        }
    };
    /**
     * Set on the first opening of the altitude dialog and null before that, which onPause checks
     * before removing updates.
     */
    LocationManager locationManager;

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop when the activity pauses and are not restarted on resume; they start again
		// only when the altitude dialog is opened again.
		if(locationManager!=null){
			locationManager.removeUpdates(listener);
		}
	}
}

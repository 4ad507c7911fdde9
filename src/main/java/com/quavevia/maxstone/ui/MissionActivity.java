/*
 * Hosts the fragment for one mission type, chosen by the int extra EXTRA_TASK_MODE, sets the
 * matching title and gives the fragment a shared number-keyboard controller. On each resume it
 * hands the fragment the controller that BaseActivity.onResume has just fetched, so
 * onControllerBind always runs after super.onResume.
 */
package com.quavevia.maxstone.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.ui.taskfragment.BaseMissionFragment;
import com.quavevia.maxstone.ui.taskfragment.BulbAutoFragment;
import com.quavevia.maxstone.ui.taskfragment.BulbManualFragment;
import com.quavevia.maxstone.ui.taskfragment.TimelapseFragment;
import com.quavevia.maxstone.ui.taskfragment.VideoFragment;
import com.quavevia.maxstone.utils.NumberKeyboardController;

public class MissionActivity extends BaseActivity implements View.OnClickListener {
	/**<定时*/
	public static final int TASK_TIMELAPSE = 0x01;
	/**<自动B门*/
	public static final int TASK_BULB_AUTO = 0x02;
	/**<手动B门*/
	public static final int TASK_BULB_MANUAL = 0x03;
	/**<视频模式*/
	public static final int TASK_VIDEO = 0x04;
	/**<MissionFragment的任务模式参数,intenet携带*/
	public static final String EXTRA_TASK_MODE = "TASK_MODE";

	private static final String TAG = "TaskActivity";

	private TextView mtvTitle;


	private LinearLayout mllKeyboard;
	private TextView tvCamera;
	protected NumberKeyboardController keyboardController;

	private BaseMissionFragment taskFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task);
		bindSubView();
		// A missing extra gives 0, which matches no case and falls to the default branch; e.g.
		// mode 0x02 selects BulbAutoFragment.
		int taskMode = getIntent().getIntExtra(EXTRA_TASK_MODE, 0);
		switch (taskMode) {
			case TASK_TIMELAPSE:
				mtvTitle.setText(R.string.moudle_name_timelapse);
				taskFragment = TimelapseFragment.newInstance();
				setCameraSelector(tvCamera,tvCamera);
				break;
			case TASK_BULB_AUTO:
				mtvTitle.setText(R.string.moudle_name_bulbauto);
				taskFragment = BulbAutoFragment.newInstance();
				setCameraSelector(tvCamera,tvCamera);
				break;
			case TASK_BULB_MANUAL:
				mtvTitle.setText(R.string.moudle_name_bulbmanual);
				taskFragment = BulbManualFragment.newInstance();
				setCameraSelector(tvCamera,tvCamera);
				break;
			case TASK_VIDEO:
				mtvTitle.setText(R.string.moudle_name_video);
				taskFragment = VideoFragment.newInstance();
				// Video mode hides the label without calling setCameraSelector, so
				// mtvCameraSelector stays null and later showCameraType calls leave it hidden.
				tvCamera.setVisibility(View.GONE);
				break;
			default:
				Log.e(TAG, "UNKNOWN task type");
				// Returns without creating a fragment or keyboard, so onResume has none to bind.
				return;
		}
		// Built only once a fragment exists, because the fragment gets the keyboard before it is
		// placed into R.id.container.
		keyboardController = new NumberKeyboardController(mllKeyboard);
		taskFragment.setKeyboardController(keyboardController);
		getFragmentManager().beginTransaction().replace(R.id.container, taskFragment).commit();
	}


	private void bindSubView() {
		mtvTitle = (TextView) findViewById(R.id.tvTitle);
		tvCamera = (TextView) findViewById(R.id.tvCamera);
		mllKeyboard = (LinearLayout) findViewById(R.id.llKeyboard);
		findViewById(R.id.tvBack).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.tvBack:
				finish();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		// Unlike BaseActivity's own refresh, this redraws the label even when it is hidden, which
		// makes it visible again.
		showCameraType();
		if (taskFragment != null) {
			// mController may be null if ControlService had none, and the fragment receives it as
			// it is.
			taskFragment.onControllerBind(mController);
		}
	}


}

/*
 * A fragment screen for setting up and running a timelapse mission. The user edits a frame count,
 * an interval split into hour, minute and second fields, and, while the sliding drawer is open and
 * the toggle is checked, first and last exposure values. Keyboard edits, drawer open or close, and
 * the end of a run all call updateNumbers. It reads the fields back into frame and interval, asks
 * MissionManager for a mission command to show the estimated total time, and recomputes movie
 * length and the counter label. startTask starts the mission from the same fields, and
 * resumeMissionState refills them from a command MissionManager already holds.
 */
package com.quavevia.maxstone.ui.taskfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.MissionManager;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.utils.NumberKeyboardController;
import com.quavevia.maxstone.utils.UiUtils;
import com.quavevia.maxstone.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * 延时摄影
 */
public class TimelapseFragment extends BaseMissionFragment implements
		View.OnClickListener, NumberKeyboardController.OnNumberChangeListener {
	private static final String TAG = "TimeLapseFragment";
	private static final int SECONDS_PER_DAY = 24 * 3600;
	private static final int SECONDS_PER_HOUR = 60 * 60;
	private static final int SECONDS_PER_MINUTE = 60;

	private SlidingDrawer mSlidingDrawer;
	private ToggleButton mToggleButton;

	private TextView mtvFrame;
	private TextView mtvIntervalHour;
	private TextView mtvIntervalMinute;
	private TextView mtvIntervalSecond;

	private View mllTimer;
	private TextView mtvTimerDay;
	private TextView mtvTimerHour;
	private TextView mtvTimerMinute;
	private TextView mtvTimerSecond;

	private TextView mtvCountDown;
	private TextView mtvMovieTime;

	private TextView mtvTimerTextDay;

	private TextView mtvFirstExposure;
	private TextView mtvLastExposure;

	private TextView mtvHandler;
	
	/**
	 * Frame count and interval in seconds, refreshed by updateNumbers and passed to
	 * startTimelapse; resumeMissionState overwrites them from an existing command.
	 */
	private long frame;
	private long interval;

	/**
	 * Fields that open the number keyboard; onCreateView makes this fragment their click listener,
	 * and onClick picks the limits for each id.
	 */
	private static final int[] CLICK_ID_LIST = {R.id.tvFrame,
			R.id.tvIntervalHour, R.id.tvIntervalMinute, R.id.tvIntervalSecond,
			R.id.tvFirst, R.id.tvLast };
	
	/**
	 * Registered in onResume and unregistered in onPause, so the photo counter is refreshed by
	 * broadcasts only while the fragment is resumed.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "onReceive");
			if (intent.getAction().equals(Protocol.Action.TASK_PHOTO_COUNT))
				updatePhotoCountDown();
		}

	};

	private void updatePhotoCountDown() {
		String text;
		// In bulb mode both counts are halved with integer division, e.g. total 200 and taken 51
		// show "25/100".
		if (missionManager.isBulb()) {
			long frame = missionManager.getPhotoTotalCount();
			long taken = missionManager.getPhotoTakenCount();
			text = String.format("%d/%d", taken / 2, frame / 2);
		} else {
			long frame = missionManager.getPhotoTotalCount();
			long taken = missionManager.getPhotoTakenCount();
			text = String.format("%d/%d", taken, frame);
		}
		mtvCountDown.setText(text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_timelapse, container,
				false);
		mtvFrame = (TextView) view.findViewById(R.id.tvFrame);
		mtvIntervalHour = (TextView) view.findViewById(R.id.tvIntervalHour);
		mtvIntervalMinute = (TextView) view.findViewById(R.id.tvIntervalMinute);
		mtvIntervalSecond = (TextView) view.findViewById(R.id.tvIntervalSecond);

		mllTimer = view.findViewById(R.id.llTimer);
		mtvTimerDay = (TextView) view.findViewById(R.id.tvTimerDay);
		mtvTimerHour = (TextView) view.findViewById(R.id.tvTimerHour);
		mtvTimerMinute = (TextView) view.findViewById(R.id.tvTimerMinute);
		mtvTimerSecond = (TextView) view.findViewById(R.id.tvTimerSecond);

		mtvCountDown = (TextView) view.findViewById(R.id.tvCountdown);
		mtvMovieTime = (TextView) view.findViewById(R.id.tvMovieTime);

		mtvTimerTextDay = (TextView) view.findViewById(R.id.tvTimerTextDay);

		for (int id : CLICK_ID_LIST) {
			view.findViewById(id).setOnClickListener(this);
		}

		setStartButton((Button) view.findViewById(R.id.btnStart),
				R.drawable.start_button_focus, R.drawable.btn_start_bg_selector);

		mSlidingDrawer = (SlidingDrawer) view.findViewById(R.id.drawerr);
		mtvFirstExposure = (TextView) view.findViewById(R.id.tvFirst);
		mtvLastExposure = (TextView) view.findViewById(R.id.tvLast);
		mtvHandler = (TextView) mSlidingDrawer.findViewById(R.id.tvHandler);
		mToggleButton = (ToggleButton) mSlidingDrawer
				.findViewById(R.id.tbMusic);
		// Switching the toggle off while no task runs closes an open drawer, and the close
		// listener then unchecks and recomputes.
		mToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.d(TAG, "onCheckedChanged-------->" + isChecked);
						if (!isTaskRunning()) {
							if (!isChecked) {
								if (mSlidingDrawer.isOpened()) {
									mSlidingDrawer.animateClose();
								}
							}
						}
					}
				});

		setSlidingDrawerListener();

		// Must come after the view lookups above, since it reads the toggle and every numeric
		// field to fill the timer, movie length and counter.
		updateNumbers();

		// Tapping the background hides the keyboard and consumes the touch.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				keyboardController.hideKeyboard();
				return true;
			}
		});
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		getActivity().registerReceiver(mBroadcastReceiver,
				new IntentFilter(Protocol.Action.TASK_PHOTO_COUNT));
		keyboardController.hideKeyboard();
	}

	private void updateNumbers() {
		frame = Utils.getInt(mtvFrame);
		// Interval in seconds, e.g. 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
		interval = Utils.getInt(mtvIntervalHour) * SECONDS_PER_HOUR
				+ Utils.getInt(mtvIntervalMinute) * SECONDS_PER_MINUTE
				+ Utils.getInt(mtvIntervalSecond);
		MissionManager.MissionCommand mc = MissionManager.getTimelapseMissionCommand(frame,
				interval, mToggleButton.isChecked(), getFirstExposure(),
				getLastExposure());
		// The total time is divided by 1000 before updateTaskTimer splits it into days, hours,
		// minutes and seconds.
		updateTaskTimer(mc.getMissionTotalTime() / 1000);

		// Movie length at 25 frames per second, e.g. 3000 frames give 120 s, shown as "2.00 mins";
		// exactly 60 s stays in seconds because the test is strictly greater.
		double movieTime = frame / 25d;
		String text;
		if (movieTime > 60) {
			text = String.format("%.2f mins", movieTime / 60d);
		} else {
			text = String.format("%.2f secs", movieTime);
		}
		mtvMovieTime.setText(text);

		// The counter restarts at zero taken for the new frame count.
		mtvCountDown.setText("0/" + frame);

	}

	@Override
	public void setKeyboardController(NumberKeyboardController keyBoardController) {
		super.setKeyboardController(keyBoardController);
		// Every digit edit then reaches onChange, which recomputes all derived labels.
		keyBoardController.setOnNumberChangeListener(this);
	}

	/**
	 * Refills the fields from the command MissionManager holds, then locks the drawer and toggle
	 * so the settings can't change mid-mission.
	 */
	@Override
	protected void resumeMissionState() {
		MissionManager.MissionCommand mc = missionManager.getMissionCommand();
		if (mc == null) {
			Log.w(TAG, "missionCommand is null!");
			return;
		}

		if (mc.isBulb()) {
			// Bulb commands are read with half of s as the frame count, matching the halved
			// counter in updatePhotoCountDown.
			frame = mc.s / 2;
			mtvFrame.setText(String.valueOf(frame));

			interval = mc.b / 1000;
			UiUtils.setTimer(interval, mtvIntervalHour, mtvIntervalMinute,
					mtvIntervalSecond);

			mtvFirstExposure.setText(String.valueOf(mc.a / 1000));
			// Last exposure is a plus f per extra frame, e.g. a = 2000, f = 500, frame = 5 gives
			// 2000 + 4 × 500 = 4000, shown as 4.
			long lastExposure = mc.a + (frame - 1) * mc.f;
			lastExposure /= 1000;
			mtvLastExposure.setText(String.valueOf(lastExposure));
			mSlidingDrawer.open();
		} else {
			frame = mc.s;
			mtvFrame.setText(String.valueOf(frame));

			interval = mc.b / 1000;
			UiUtils.setTimer(interval, mtvIntervalHour, mtvIntervalMinute,
					mtvIntervalSecond);

			mtvFirstExposure.setText(String.valueOf(mc.a / 1000));
			long lastExposure = mc.a + (frame - 1) * mc.f;
			lastExposure /= 1000;
			mtvLastExposure.setText(String.valueOf(lastExposure));
			mToggleButton.setChecked(false);
		}
		updatePhotoCountDown();
		mSlidingDrawer.lock();
		mToggleButton.setEnabled(false);
	}

	@Override
	protected MaxstoneController.MissionMode getMissionMode() {
		return MaxstoneController.MissionMode.TIMELAPSE;
	}

	public static BaseMissionFragment newInstance() {
		return new TimelapseFragment();
	}

	@Override
	public void onClick(View v) {
		// While a task runs every listed field ignores taps; otherwise init gets the tapped field
		// with 4, 9999 for frames, 2, 99 for hours and exposures, and 2, 59 for minutes and
		// seconds.
		int id = v.getId();
		Log.d(TAG, "onClick,id=" + id);
		if (isTaskRunning()) {
			Log.v(TAG, "task is running! nothing is clickable but the stop button.");
			return;
		}
		switch (id) {

		case R.id.tvFrame:
			keyboardController.init((TextView) v, 4, 9999);
			keyboardController.showKeyboard();
			break;
		case R.id.tvIntervalHour:
		case R.id.tvFirst:
		case R.id.tvLast:
			keyboardController.init((TextView) v, 2, 99);
			keyboardController.showKeyboard();
			break;
		case R.id.tvIntervalMinute:
		case R.id.tvIntervalSecond:
			keyboardController.init((TextView) v, 2, 59);
			keyboardController.showKeyboard();
			break;
		}

	}

	@Override
	protected boolean startTask() {
		// Rereads the fields first so the values sent match what is shown, then locks the drawer
		// and toggle before starting.
		updateNumbers();
		mSlidingDrawer.lock();
		mToggleButton.setEnabled(false);
		return controller.getMissionManager().startTimelapse(frame, interval,
				mToggleButton.isChecked(), getFirstExposure(),
				getLastExposure());
	}

	@Override
	protected void onTaskStop() {
		mSlidingDrawer.unlock();
		mToggleButton.setEnabled(true);
		if (mllTimer.getVisibility() != View.VISIBLE) {
			mllTimer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean onTimerUpdate() {
		boolean taskFinished = false;
		long leftTime = controller.getMissionManager().getTimeRemaining();
		if (leftTime > 0) {
			updateTaskTimer(leftTime);
		} else if (leftTime == 0) {
			taskFinished = true;
			updateNumbers();
		} else if (mllTimer.getVisibility() == View.INVISIBLE) {
			mllTimer.setVisibility(View.VISIBLE);
		} else {
			mllTimer.setVisibility(View.INVISIBLE);
		}
		return taskFinished;
	}

	/**
	 * E.g. 90061 s gives 1 day (day views shown), and the remainder 3661 s becomes 1 h 1 min 1 s;
	 * under one day the day views are hidden.
	 */
	private void updateTaskTimer(long time) {
		if (mllTimer.getVisibility() != View.VISIBLE) {
			mllTimer.setVisibility(View.VISIBLE);
		}
		long tmpTime = time / SECONDS_PER_DAY;
		if (tmpTime == 0) {
			mtvTimerDay.setVisibility(View.GONE);
			mtvTimerTextDay.setVisibility(View.GONE);
		} else {
			mtvTimerDay.setVisibility(View.VISIBLE);
			mtvTimerTextDay.setVisibility(View.VISIBLE);
			mtvTimerDay.setText(Utils.getString(tmpTime, 2));
		}
		tmpTime = time % SECONDS_PER_DAY;
		UiUtils.setTimer(tmpTime, mtvTimerHour, mtvTimerMinute, mtvTimerSecond);

	}
	
	/**
	 * -1 when the toggle is unchecked; otherwise the field text is parsed, and text that is not a
	 * whole number makes Integer.valueOf throw NumberFormatException.
	 */
	private int getLastExposure() {
		return mToggleButton.isChecked() ? Integer.valueOf(mtvLastExposure
				.getText().toString()) : -1;
	}

	private int getFirstExposure() {
		return mToggleButton.isChecked() ? Integer.valueOf(mtvFirstExposure
				.getText().toString()) : -1;
	}

	/**
	 * Opening the drawer checks the toggle and colours the handle orange, closing unchecks it and
	 * turns it grey; both recompute so the exposures are included or replaced by -1.
	 */
	private void setSlidingDrawerListener() {
		mSlidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						Log.d(TAG, "onDrawerOpened-------->");
						mtvHandler.setBackgroundResource(R.color.orange);
						mToggleButton.setChecked(true);
						updateNumbers();
					}
				});

		mSlidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						Log.d(TAG, "onDrawerClosed-------->");
						mtvHandler.setBackgroundResource(android.R.color.darker_gray);
						mToggleButton.setChecked(false);
						updateNumbers();
					}
				});

		mSlidingDrawer
				.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
					@Override
					public void onScrollStarted() {
						Log.d(TAG, "onScrollStarted-------->");
					}

					@Override
					public void onScrollEnded() {
						Log.d(TAG, "onScrollEnded-------->");
					}
				});

	}

	@Override
	public void onChange(View view) {
		updateNumbers();
	}

	@Override
	protected List<View> getPersistentStateView() {
		return Arrays.asList(new View[] { mtvFrame, mtvIntervalHour,
				mtvIntervalMinute, mtvIntervalSecond, mtvTimerDay,
				mtvTimerHour, mtvTimerMinute, mtvTimerSecond, mtvCountDown,
				mtvMovieTime, mtvFirstExposure, mtvLastExposure, mSlidingDrawer,
				mToggleButton });
	}
}

/*
 * Screen for a timed bulb exposure. The user types a duration into tvTime with a shared number
 * keyboard, and tvCountdown shows the count while the mission runs. startTask parses tvTime into
 * time and calls startAutoBulb. The base-class polling then calls onTimerUpdate, which shows the
 * remaining value, resets the display to the full duration at zero, and blinks for negative
 * values. The broadcast receiver is registered from onResume to onPause and only logs.
 * setKeyboardController must be called before the view is shown, since the touch handler and
 * onResume use keyboardController.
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
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.utils.NumberKeyboardController;

import java.util.Arrays;
import java.util.List;

public class BulbAutoFragment extends BaseMissionFragment implements View.OnClickListener, NumberKeyboardController.OnNumberChangeListener {
    private static final String TAG = "BulbAutoFragment";

    private TextView mtvTime;
    private TextView mtvCountDown;

    /**
     * Duration in the same units as tvTime; updateNumbers parses it from the field, and
     * resumeMissionState takes it from the running command.
     */
    private long time;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.v(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.fragment_bulbauto, container, false);
        
        mtvTime = (TextView) view.findViewById(R.id.tvTime);

        mtvCountDown = (TextView) view.findViewById(R.id.tvCountdown);
        // Before any mission runs, the countdown shows the layout's default duration.
        mtvCountDown.setText(mtvTime.getText());

        setStartButton((Button) view.findViewById(R.id.btnStart), R.drawable.start_button_focus, R.drawable.btn_start_bg_selector);

        mtvTime.setOnClickListener(this);

        // A touch anywhere on the root view hides the keyboard and is consumed by returning true.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboardController.hideKeyboard();
                
                return true;
            }
        });
        return view;
    }

    public static BaseMissionFragment newInstance() {
        return new BulbAutoFragment();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.v(TAG,"onResume");
        
        IntentFilter intentFilter = new IntentFilter();// 创建IntentFilter对象
        intentFilter.addAction(Protocol.Action.TASK_PHOTO_COUNT);
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // screen is resumed.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        
        keyboardController.hideKeyboard();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        Log.v(TAG,"onPause");
        
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }
    
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG,"onReceive");
            final String action = intent.getAction();
            if (action.equals(Protocol.Action.TASK_PHOTO_COUNT)) {
                // A photo count of one is logged as the bulb starting, and any other count as
                // stopping.
                if (controller.getMissionManager().getPhotoTakenCount() == 1) {
                    Log.v(TAG,"bulb task started.");
                } else {
                    Log.v(TAG,"bulb task stopped");
                }
            }
        }
    };


    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.tvTime:
                // The duration is locked while a mission runs, so a click only logs.
                if (isTaskRunning()) {
                    Log.v(TAG,"can not edit time when task is running.");
                } else {
                    // Limits entry to 4 digits up to 9999, which fits the four-digit %04d
                    // countdown.
                    keyboardController.init(mtvTime, 4, 9999);
                    keyboardController.showKeyboard();
                }
                break;
            default: Log.e(TAG,"unknown click id:" + id);

        }
    }

    @Override
    protected boolean startTask() {
        Log.v(TAG, "start Task");
        
        // Parses the field again and refreshes the countdown, so the value sent is what the screen
        // shows.
        updateNumbers();
        
        if (!controller.getMissionManager().startAutoBulb(time)) {
            Log.e(TAG, "start AutoBulb Task Failed, time = " + time);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onTaskStop() {
        // A stop in mid-blink could leave the countdown hidden, so it is made visible again.
        if (mtvCountDown.getVisibility() != View.VISIBLE) {
            mtvCountDown.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected List<View> getPersistentStateView() {
        return Arrays.asList(new View[]{mtvCountDown, mtvTime});
    }

    //true will stop timer, otherwise not stop
    @Override
    protected boolean onTimerUpdate() {
        boolean stopTimer = false;
        
        // Positive: show it. Zero: the mission is over, so the full duration is shown again and
        // polling stops. Negative: visibility flips on each 250 ms tick, which makes a blink.
        long leftTime = controller.getMissionManager().getTimeRemaining();
        if (leftTime > 0) {
            updateTaskTimer(leftTime);
        } else if (leftTime == 0) {
            updateTaskTimer(time);
            stopTimer = true;
        } else {
            if (mtvCountDown.getVisibility() == View.INVISIBLE) {
                mtvCountDown.setVisibility(View.VISIBLE);
            } else {
                mtvCountDown.setVisibility(View.INVISIBLE);
            }
        }
        
        return stopTimer;
    }
    
    private void updateTaskTimer(long leftTime) {
        if (mtvCountDown.getVisibility() != View.VISIBLE) {
            mtvCountDown.setVisibility(View.VISIBLE);
        }
        
        // Zero-padded to four digits; for example, 75 shows as 0075.
        mtvCountDown.setText(String.format("%04d", leftTime));
    }

    @Override
    public void setKeyboardController(NumberKeyboardController keyboardController) {
        super.setKeyboardController(keyboardController);

        // Registers this fragment for every keyboard edit, so onChange keeps the countdown in step
        // with the typed value.
        keyboardController.setOnNumberChangeListener(this);
    }

    @Override
    protected void resumeMissionState() {
        // For example, b = 30000 ms gives 30. Integer division drops fractions, so 1500 gives
        // 1.
        time = missionManager.getMissionCommand().b / 1000;
        mtvTime.setText(String.valueOf(time));
    }

    @Override
    protected MaxstoneController.MissionMode getMissionMode() {
        return MaxstoneController.MissionMode.BULB_AUTO;
    }

    @Override
    public void onChange(View view) {
        updateNumbers();
    }
    
    private void updateNumbers() {
    	// Integer.valueOf throws NumberFormatException when the text is empty or not a number.
    	time = Integer.valueOf(mtvTime.getText().toString());
		updateTaskTimer(time);
    }
}

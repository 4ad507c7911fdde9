/*
 * Drives a mission screen's start button and a 250 ms polling loop against the controller's
 * MissionManager, and leaves the mission-specific work to subclasses. A click starts the subclass
 * task and begins polling when nothing runs, and stops the task when a mission of this mode runs.
 * Each tick reaches onTimerUpdate on the handler's thread, and a true result stops polling and
 * calls onTaskStop. onResume restores saved view text and reattaches to a running mission of this
 * mode, while onPause saves the views and stops only the polling. setStartButton must run first,
 * because the timer and state methods change mbtStart's background.
 */
package com.quavevia.maxstone.ui.taskfragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.core.MissionManager;
import com.quavevia.maxstone.utils.NumberKeyboardController;
import com.quavevia.maxstone.utils.UiUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseMissionFragment extends Fragment {
    private static final String TAG = "BaseMissionFragment";

    private Button mbtStart;

    protected NumberKeyboardController keyboardController;

    protected MaxstoneController controller;
    protected MissionManager missionManager;
    /**
     * Start button backgrounds for while polling runs and while it does not; both are set in
     * setStartButton.
     */
    private int btFocusResId;
    private int btUnfocusResId;

    protected Timer timer;
    /**
     * Created when the fragment is constructed, so it posts to that thread's Looper, normally the
     * main thread, where views may be touched.
     */
    private Handler handler = new Handler();

    /**
     * Called on each tick; returning true ends polling and then calls onTaskStop.
     */
    protected abstract boolean onTimerUpdate();

    /**
     * Returns whether the mission started; false leaves polling off and shows a failure toast.
     */
    protected abstract boolean startTask();

    protected abstract void onTaskStop();

    /**
     * Views whose text is saved under the mode's name in onPause and restored in onResume.
     */
    protected abstract List<View> getPersistentStateView();

    protected abstract void resumeMissionState();

    protected abstract MaxstoneController.MissionMode getMissionMode();

    public void setKeyboardController(NumberKeyboardController keyboardController) {
        this.keyboardController = keyboardController;
    }

    /**
     * Each Timer tick posts this, so onTimerUpdate runs on the handler's thread and not on the
     * Timer thread.
     */
    private Runnable updateTimerRunnable = new Runnable(){

        @Override
        public void run() {
            if(onTimerUpdate()) {
                stopTimer();

                onTaskStop();
            }
        }
    };

    /**
     * Caches missionManager for subclasses, then syncs the button and polling with any mission
     * already running.
     */
    public void onControllerBind(MaxstoneController controller) {
        this.controller = controller;
        missionManager = controller.getMissionManager();
        checkTaskState();
    }

    protected boolean isTaskRunning() {
        // Without a bound controller this reports not running, so a click then goes down the start
        // path.
        boolean result = false;

        if (controller != null) {
            result = controller.getMissionManager().isRunning();
        } else {
            Log.e(TAG, "controller is null!");
        }

        return result;
    }

    protected void checkTaskState() {
        if (controller != null) {
            // Idle shows the unfocused button. A mission in this mode resumes polling and lets the
            // subclass reload its fields. A mission in another mode, or no controller, changes
            // nothing.
            if (!controller.getMissionManager().isRunning()) {
                mbtStart.setBackgroundResource(btUnfocusResId);
            } else if (controller.getMissionManager().getMode() == getMissionMode()) {
                startTimer();

                resumeMissionState();
            }
        }
    }



    protected void stopTask(){
        // A failed stop is only logged; polling still stops and onTaskStop still runs.
        if (!controller.getMissionManager().stop()) {
            Log.e(TAG,"stop stask failed");
        }
        
        stopTimer();
        
        onTaskStop();
    }

    /**
     * Cancels the Timer and drops a tick it already posted. A cancelled Timer accepts no new
     * tasks, so startTimer always creates a fresh one.
     */
    private void stopTimer(){
        Log.v(TAG, "stop timer");
        if (timer != null) {
            timer.cancel();
            Log.d(TAG,"timer.cancel");
        }
        // Removes a tick already queued on the handler, so onTimerUpdate cannot run once more
        // after the cancel.
        handler.removeCallbacks(updateTimerRunnable);
        

        mbtStart.setBackgroundResource(btUnfocusResId);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Log.v(TAG,"onResume");
        
        // Restoring before checkTaskState lets resumeMissionState overwrite saved text with the
        // running mission's values.
        UiUtils.restoreTextViewState(getMissionMode().name(), getPersistentStateView());
        checkTaskState();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        Log.v(TAG,"onPause");
        
        UiUtils.saveViewState(getMissionMode().name(), getPersistentStateView());
        // Only polling stops; the mission keeps running and onResume reattaches to it.
        stopTimer();
    }

    protected void startTimer() {
        // Cancelling the old timer keeps two timers from posting ticks at the same time.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // The first tick comes at once, then one every 250 ms at a fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(updateTimerRunnable);
            }
        }, 0, 250);

        mbtStart.setBackgroundResource(btFocusResId);
    }

    protected void setStartButton(Button buttonView, final int focusResId, final int unfocusResId) {
        mbtStart = buttonView;

        mbtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "start button clicked!");
                
                if (!isTaskRunning()) {
                    if (startTask()) {
                        startTimer();
                    } else {
                        Log.e(TAG, "startTask failed");
                        UiUtils.toast(getActivity(), getString(R.string.toast_msg_start_task_failed));
                    }
                } else if (controller.getMissionManager().getMode() != getMissionMode()) {
                    UiUtils.openDialog(getActivity(), getActivity().getString(R.string.task_text_tips1), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, null);
                } else {
                    stopTask();
                }
            }
        });

        // The ids are read only when the background changes later, so storing them after the
        // listener is set is enough.
        btFocusResId = focusResId;
        btUnfocusResId = unfocusResId;
    }
}

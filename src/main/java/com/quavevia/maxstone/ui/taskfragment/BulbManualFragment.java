/*
 * Screen for a bulb exposure that is ended by hand and has no parameters. The start button calls
 * startManualBulb, and the same button stops the mission. While polling, tvTimelapse shows the
 * value from getTimeLapse, or blinks while that value is negative. Polling never ends on its own,
 * because onTimerUpdate returns false.
 */
package com.quavevia.maxstone.ui.taskfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;

import java.util.Arrays;
import java.util.List;

public class BulbManualFragment extends BaseMissionFragment {
    private static final String TAG = "BulbManualFragment";

    private TextView mtvTimelapse;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bulbmanual, container, false);
        
        mtvTimelapse = (TextView) view.findViewById(R.id.tvTimelapse);

        setStartButton((Button) view.findViewById(R.id.btnStart), R.drawable.start_button_focus, R.drawable.btn_start_bg_selector);

        return view;
    }

    public static BaseMissionFragment newInstance() {
        return new BulbManualFragment();
    }

    @Override
    protected void resumeMissionState() {
        // nothing to restore
    }

    @Override
    protected MaxstoneController.MissionMode getMissionMode() {
        return MaxstoneController.MissionMode.BULB_MANUAL;
    }

    @Override
    protected boolean onTimerUpdate() {
        long time = controller.getMissionManager().getTimeLapse();
        // A negative value flips visibility on each 250 ms tick, which makes a blink.
        if (time < 0) {
            if (mtvTimelapse.getVisibility() == View.INVISIBLE) {
                mtvTimelapse.setVisibility(View.VISIBLE);
            } else {
                mtvTimelapse.setVisibility(View.INVISIBLE);
            }
        } else {
            // The field is made visible first, so a blink that is stopped by a non-negative value
            // leaves it shown.
            if (mtvTimelapse.getVisibility() == View.INVISIBLE) {
                mtvTimelapse.setVisibility(View.VISIBLE);
            }

            mtvTimelapse.setText(String.valueOf(time));
        }

        // Always false: polling ends only through stopTask or onPause.
        return false;
    }

    @Override
    protected boolean startTask() {
        return controller.getMissionManager().startManualBulb();
    }

    @Override
    protected void onTaskStop() {
        // Leaves the field visible if the mission stops in the middle of a blink.
        if (mtvTimelapse.getVisibility() == View.INVISIBLE) {
            mtvTimelapse.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected List<View> getPersistentStateView() {
        // Only this field's text is saved and restored across pause.
        return Arrays.asList(mtvTimelapse);
    }
}

/*
 * A fragment for video missions: the start button calls MissionManager.startVideo, and each timer
 * tick shows the value from getTimeLapse as hh:mm:ss, or blinks the label while that value is
 * negative.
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

public class VideoFragment extends BaseMissionFragment {
	
	private TextView mtvTimelapse;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		mtvTimelapse = (TextView)view.findViewById(R.id.tvTimelapse);
		setStartButton((Button)view.findViewById(R.id.btnStart), R.drawable.big_start_button_focus
				,R.drawable.btn_bigstart_bg_selector);
		return view;
	}
	
	public static BaseMissionFragment newInstance(){
		return new VideoFragment();
	}

	@Override
	protected void resumeMissionState() {
		
	}

	@Override
	protected MaxstoneController.MissionMode getMissionMode() {
		return MaxstoneController.MissionMode.VIDEO;
	}
	
	@Override
	protected boolean onTimerUpdate() {
		long time = controller.getMissionManager().getTimeLapse();
		if (time < 0) {
			if (mtvTimelapse.getVisibility() == View.INVISIBLE) {
				mtvTimelapse.setVisibility(View.VISIBLE);
			} else {
				mtvTimelapse.setVisibility(View.INVISIBLE);
			}
		} else {
			long hours = time / 3600;
			time %= 3600;
			long minutes = time / 60;
			long seconds = time % 60;
			String str = String.format("%02d:%02d:%02d", hours, minutes,
					seconds);
			if(mtvTimelapse.getVisibility() == View.INVISIBLE){
				mtvTimelapse.setVisibility(View.VISIBLE);
			}
			mtvTimelapse.setText(str);
		}
		return false;
	}

	@Override
	protected boolean startTask() {
		return controller.getMissionManager().startVideo();
	}

	@Override
	protected void onTaskStop() {
		// The label may have been left hidden by the blinking branch, so it is made visible again.
		if (mtvTimelapse.getVisibility() == View.INVISIBLE) {
			mtvTimelapse.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected List<View> getPersistentStateView() {
		return Arrays.asList(new View[]{mtvTimelapse});
	}

}

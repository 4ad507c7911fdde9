/*
 * Offers four shooting modes as buttons. Each click starts MissionActivity through UiUtils with
 * that mode's task type and request code, so the result goes back to the host activity. Video mode
 * is first checked against the connected camera's brand, read through the host BaseActivity's
 * controller. Brands that cannot record video get an informational dialog instead.
 */
package com.quavevia.maxstone.ui.mainfragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;
import com.quavevia.maxstone.ui.BaseActivity;
import com.quavevia.maxstone.ui.MissionActivity;
import com.quavevia.maxstone.utils.UiUtils;

public class ModeFragment extends Fragment {

    private final static String TAG = "ModeFragment";

    private static ModeFragment instance;
    public static ModeFragment getInstance(){
        if(instance == null){
            instance = new ModeFragment();
        }
        return instance;
    }

    /**
     * Every id here must exist in fragment_mode, since each gets the shared click listener without
     * a null check.
     */
    private static final int[] CLICKABLE = {
        R.id.btnTimelapse,
        R.id.btnBulbauto,
        R.id.btnBulbmanual,
        R.id.btnVideo,
    } ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mode, container, false);
        if(view != null){
            for(int id:CLICKABLE){
                view.findViewById(id).setOnClickListener(mClickListener);
            }
        }else{
            Log.e(TAG, "view is null");
        }

        return view;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            int id = v.getId();

            // arguments: task type, request code
            switch(id){
                case R.id.btnTimelapse:
                    UiUtils.gotoTaskActivityForResult(getActivity(), MissionActivity.TASK_TIMELAPSE, BaseActivity.RQ_TIMELAPSE);
                    break;

                case R.id.btnBulbauto:
                    UiUtils.gotoTaskActivityForResult(getActivity(), MissionActivity.TASK_BULB_AUTO, BaseActivity.RQ_BULB_AUTO);
                    break;

                case R.id.btnBulbmanual:
                    UiUtils.gotoTaskActivityForResult(getActivity(), MissionActivity.TASK_BULB_MANUAL, BaseActivity.RQ_BULB_MANUAL);
                    break;
                case R.id.btnVideo:
                    if(cameraSupportVideo()){
                        UiUtils.gotoTaskActivityForResult(getActivity(), MissionActivity.TASK_VIDEO, BaseActivity.RQ_VIDEO);
                    }else {
                        // The dialog's button handler is empty, so pressing it just closes the
                        // dialog.
                        UiUtils.openDialog(getActivity(),
                                getResources().getString(R.string.camera_brand_do_not_support_video),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, null);
                    }
                    break;
                default:
                    Log.w(TAG, "unknown id:" + id);
                    break;
            }
        }
    };

    /**
     * Only SONY and CANON_DSLR count as video-capable; any other brand, including null, returns
     * false. The host activity must be a BaseActivity, or the cast throws.
     */
    private boolean cameraSupportVideo(){
        BaseActivity b = (BaseActivity)getActivity();
        MaxstoneController.CameraBrand brand = b.getController().getDeviceInfoManager().getCameraBrand();
        return (brand == MaxstoneController.CameraBrand.SONY) || (brand == MaxstoneController.CameraBrand.CANON_DSLR);
    }

    /**
     * Does nothing beyond the superclass; results from the launched tasks are not handled in this
     * fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}

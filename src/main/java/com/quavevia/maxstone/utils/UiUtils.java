/*
 * Small Android UI helpers: starting activities, a simple confirm dialog, a toast, an
 * hours/minutes/seconds countdown display, and saving or restoring the state of form views through
 * StorageUtils. Saving and restoring go through the same tag-plus-view-id keys and the same type
 * checks, so they must be changed together. The rest are independent one-off helpers.
 */
package com.quavevia.maxstone.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.ui.MissionActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UiUtils {
    private static final String TAG = "UiUtils";

    /**
     * Failures to start the activity are only logged and never reach the caller.
     */
    public static void gotoActivity(Context context, Class<?> cls,
                                    Bundle bundle, boolean isFinished) {

        try {
            Intent intent = new Intent(context, cls);

            // NEW_TASK is always set, which lets a non-Activity context start an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isFinished)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (bundle != null)
                intent.putExtras(bundle);

            context.startActivity(intent);

            // With isFinished and a non-Activity context, the task is still cleared, but nothing
            // is finished here.
            if (isFinished && context instanceof Activity) {
                ((Activity) context).finish();
                Log.v(TAG,"finished current activity.");
            }
        } catch (Exception e) {
            Log.w(TAG,"error in gotoActivity:"+e);
        }
    }

    /**
     * Each button is added only when its listener is non-null; if both are null, the dialog has no
     * buttons. Touching outside the dialog does not dismiss it.
     */
    public static void openDialog(Context context, String msg,
                                  DialogInterface.OnClickListener yesListener,
                                  DialogInterface.OnClickListener noListener) {
        Utils.log("open dialog");
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(msg);
        if (yesListener != null)
            b.setPositiveButton(context.getString(R.string.dialog_button_ok),
                    yesListener);
        if (noListener != null)
            b.setNegativeButton(context.getString(R.string.dialog_button_ignore), noListener);
        AlertDialog alert = b.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    public static void toast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The result arrives later in the calling activity's onActivityResult with the given
     * requestCode.
     */
    public static void gotoTaskActivityForResult(Activity activity, int taskMode, int requestCode) {
        Intent i = new Intent(activity, MissionActivity.class);
        i.putExtra(MissionActivity.EXTRA_TASK_MODE, taskMode);
        activity.startActivityForResult(i,requestCode);
    }

    /**
     * left is in seconds. Example: 3725 gives hour 1, remainder 125, minute 2 and second 5; each
     * number is formatted by Utils.getString with the argument 2.
     */
    public static void setTimer(long left, TextView tvlHour, TextView tvMinute, TextView tvSecond){
        long hour = (left / (60 * 60));
        tvlHour.setText(Utils.getString(hour, 2));
        long minuteLeft = left % (60 * 60);
        long min = minuteLeft / 60;
        tvMinute.setText(Utils.getString(min, 2));
        long sec = minuteLeft % 60;
        tvSecond.setText(Utils.getString(sec,2));
    }

    /**
     * Keys are tag plus view id, so views with the same id overwrite each other. Null views and
     * views that are none of the three types are ignored.
     */
    public static void saveViewState(String tag, List<View> viewList) {
        Map<String, Object> stateMap = new HashMap<String, Object>(viewList.size());
        for(View v : viewList){
            if(v == null){
                continue;
            }
            String key = tag + v.getId();
            // Order matters: a view that is both Checkable and a TextView, such as a CheckBox,
            // saves its checked state, not its text.
            if(v instanceof Checkable){
                stateMap.put(key, ((Checkable) v).isChecked());
            }else if(v instanceof SlidingDrawer){
                stateMap.put(key, ((SlidingDrawer) v).isOpened());
            } else if(v instanceof TextView){
                stateMap.put(key, ((TextView) v).getText().toString());
            }
        }
        // All values are written in a single store call.
        StorageUtils.store(stateMap);
        Log.d(TAG,"saveViewState:"+stateMap);
    }

    /**
     * Uses the same key and type order as saveViewState, so each view reads back the kind of value
     * saved for it. A missing value leaves the view unchanged.
     */
    public static void restoreTextViewState(String tag, List<View> viewList) {
        for(View v : viewList){
            if(v == null){
                continue;
            }
            String key = tag + v.getId();
            if(v instanceof Checkable){
                Boolean checked = StorageUtils.getBooleanValue(key);
                if(checked !=null){
                    ((Checkable) v).setChecked(checked);
                }
            }else if(v instanceof SlidingDrawer){
                Boolean opened = StorageUtils.getBooleanValue(key);
                // toggle flips the state, so it is called only when the saved state differs from
                // the current one.
                if(opened !=null && opened != ((SlidingDrawer) v).isOpened()){
                    ((SlidingDrawer) v).toggle();
                }
            } else if(v instanceof TextView){
                String value = StorageUtils.getValue(key);
                if(value !=null){
                    Log.d(TAG, String.format("restore[%s]=%s",key,value));
                    ((TextView) v).setText(value);
                }
            }
        }
    }
}

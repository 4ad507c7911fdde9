/*
 * Shows a distance label that slides up and down over a round background to match how far away a
 * target is. While the fragment is resumed, a Timer asks the host activity, through
 * OnSearchListener, for a refresh. A broadcast receiver turns each RSSI extra into a whole-number
 * distance with Utils.rssiToDistance and animates the label to it. The label's vertical range is
 * measured once after the first layout, so moves need minY and maxY set by then. The start button
 * switches a search on or off through the same listener and falls back to idle after 10 seconds.
 */
package com.quavevia.maxstone.ui.mainfragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Distance-finder screen. A 1100 ms timer asks the listener to refresh, and each
 * Protocol.Action.RSSI_UPDATE broadcast moves the label to match the distance.
 */
public class FindFragment extends Fragment implements View.OnClickListener{
    private final static String TAG = "FindFragment";
    private final static boolean DBG = false;

    /**
     * Single shared instance, created on the first getInstance call and returned on every later
     * call.
     */
    private static FindFragment instance;
    public static FindFragment getInstance(){
        if(instance == null){
            instance = new FindFragment();
        }
        return instance;
    }


    private TextView tvDistance;
    private Button btStart;

    private Timer timer;
    /**
     * Vertical range the label moves within: minY is 0 and maxY is the height of the round
     * background view, both set in initialYRange after layout.
     */
    private float maxY;
    private float minY;
    /**
     * True from a successful onStartSearch until a successful onStopSearch or the 10-second reset;
     * decides what the next click does.
     */
    private boolean running = false;

    private static final int MAX_DISTANCE = 5; // 5m away or more

    private static float backgroundHeight = 634;
    /**
     * Each entry is a mark's offset on a 634-unit-tall background, as a fraction of that height,
     * indexed by distance in metres, so larger distances sit higher. Index 1 is 441/634, about
     * 0.696, and index 5 is 86/634, about 0.136.
     */
    private static float[] cameraPosition = { 0, 441/backgroundHeight, 352/backgroundHeight,
            263/backgroundHeight, 174/backgroundHeight, 86/backgroundHeight, };

    public interface OnSearchListener{
        boolean onStartSearch();
        boolean onUpdateDistance();
        boolean onStopSearch();
    }

    private OnSearchListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_find, container, false);
        if(view == null){
            Log.e(TAG, "view is null");
            return null;
        }

        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        btStart = (Button) view.findViewById(R.id.btnStart);
        btStart.setOnClickListener(this);

        // get Distance TextView Position range
        ViewTreeObserver vto = tvDistance.getViewTreeObserver();
        // Heights are 0 before layout, so the range is read in the first global layout callback.
        // The listener removes itself so this runs once, then the label is placed at 1 m.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvDistance.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                initialYRange();
                updateDistance(1);
            }
        });
        return view;
    }

    private static final long ANIMATION_DURATION = 1000; // 1 second

    private void updateDistance(int d){
        // Puts the label's bottom edge 2 px above the mark for distance d. With maxY 634 and a 40
        // px label, d=1 gives 634*0.696 - 40 - 2, about 399. d indexes cameraPosition, so it must
        // be 0 to 5.
        float targetY = minY + (maxY - minY) * cameraPosition[d] - tvDistance.getHeight() - 2 ;
        Log.v(TAG, String.format("distance=%d, targetY=%f, distanceY=%f", d, targetY, tvDistance.getY()));

        // The text changes only when an animation starts; if the label already sits at targetY,
        // the old text is kept.
        if(startDistanceAnimationByValue(tvDistance.getY(), targetY)){
            String text;
            // Distances of MAX_DISTANCE or more show as ">5 m", so d=5 reads ">5 m" while d=4
            // reads "4 m".
            if(d < MAX_DISTANCE){
                text = String.format("%d m", d);
            }else{
                text = ">5 m";
            }
            tvDistance.setText(text);
        }
    }

    /**
     * Animates the label's absolute Y from startY to endY over one second, setting Y on each
     * frame. Returns false without animating when the two positions are equal.
     */
    private boolean startDistanceAnimationByValue(float startY, float endY){
        if(endY == startY){
            return false;
        }
        ValueAnimator va = ValueAnimator.ofFloat(startY, endY);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                tvDistance.setY(v);
            }

        });

        va.setDuration(ANIMATION_DURATION).start();
        return true;
    }

    private boolean startDistanceAnimationByTranslate(float startY, float endY){
        float dy = endY - startY;
        if(dy == 0){
            return false;
        }

        TranslateAnimation translateAnimation = new TranslateAnimation( 0, 0, 0,  dy);
        translateAnimation.setDuration(ANIMATION_DURATION);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        final float targetY = endY;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.v(TAG, "targetY:" + targetY);
                Log.v(TAG, "distY:" + tvDistance.getY());
                tvDistance.setTranslationY(0); // have to reset the Animation Translation
                tvDistance.setY(targetY);
                tvDistance.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        tvDistance.startAnimation(translateAnimation);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so broadcasts and refresh requests stop while
        // the fragment is not in the foreground.
        this.getActivity().unregisterReceiver(mReceiver);
        stopTimer();
    }

    private void stopTimer() {
        if (timer!=null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        startTimer();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Protocol.Action.RSSI_UPDATE);
        this.getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * A cancelled Timer cannot schedule again, so any old one is cancelled and a new one is built
     * on every resume. The task runs on the Timer's background thread, first at once and then
     * every 1100 ms, so onUpdateDistance is called off the main thread; a false return is only
     * logged.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if( !listener.onUpdateDistance()){
                    Log.e(TAG, "update rssi error");
                }
            }
        },
       0,
        1100);
    }

    @Override
    public void onClick(View v) {
        if( listener == null){
            Log.e(TAG, "listener is null?");
            return;
        }
        // When idle, a successful onStartSearch marks the search running and swaps the button
        // icon. When running, a successful onStopSearch returns to idle. A false return from
        // either leaves the state unchanged.
        if( !running) {
            if (listener.onStartSearch()) {
                running = true;
                btStart.setBackgroundResource(R.drawable.find_sound_unfocus);

                // Removing any pending reset first keeps only one 10-second reset queued per
                // start.
                btStart.removeCallbacks(btResetRunnable);
                if (!btStart.postDelayed(btResetRunnable, 10000)) { // 10 seconds
                    Log.w(TAG, "post reset button runnable failed");
                }
            }
        }else{
            if( listener.onStopSearch()){
                running = false;
                btStart.setBackgroundResource(R.drawable.find_sound_focus);
            }
        }
    }

    /**
     * Runs on the main thread through the button's handler. It returns to idle and restores the
     * icon without calling onStopSearch.
     */
    private Runnable btResetRunnable = new Runnable(){

        @Override
        public void run() {
            running = false;
            btStart.setBackgroundResource(R.drawable.find_sound_focus);
        }
    };


    /**
     * Registered without a handler, so onReceive runs on the main thread and can move the label
     * directly. A missing RSSI extra reads as 0 before conversion.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Protocol.Action.RSSI_UPDATE.equals(action)){
                int rssi = intent.getIntExtra(Protocol.BroadcastExtra.RSSI, 0);
                Log.v(TAG, "receive rssi update, rssi=" + rssi);
                int d = Utils.rssiToDistance(rssi);
                updateDistance(d);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach");
        try {
            // The host activity must implement OnSearchListener; otherwise the failed cast is
            // rethrown with the activity's name in the message.
            listener = (OnSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private void initialYRange() {
        // find range of distance TextView location, before animation the Y is static
        if (getView() != null) {
            minY = 0;
            // maxY is the round background's height in pixels, measured only when the fragment's
            // view exists.
            maxY = getView().findViewById(R.id.rlRound).getHeight();
            Log.v(TAG, String.format("Y range=(%f,%f)", minY, maxY));
        }
    }

}

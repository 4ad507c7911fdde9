/*
 * Fires the camera shutter after a delay picked on a horizontal scroller. The scroller position
 * indexes DELAY_SECONDS; it is saved to storage on pause and restored on resume. A click passes
 * the delay to the host's OnFireListener. When the host accepts and the delay is positive, a
 * countdown shows the seconds left on the button and ignores further clicks until it ends.
 */
package com.quavevia.maxstone.ui.mainfragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.ui.subview.HScrollView;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;

public class ShutterFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "ShutterFragment";

    private static ShutterFragment instance;

    public static ShutterFragment getInstance(){
        if(instance == null){
            instance = new ShutterFragment();
        }
        return instance;
    }

    public interface OnFireListener{
        boolean onFire(int delaySeconds);
    }

    private OnFireListener mListener;

    private Button mbtFire;
    /**
     * Indexed by scroller position, so position 2 fires with no delay and no countdown, and
     * position 1 waits 10 seconds.
     */
    private static final int[] DELAY_SECONDS = { 5, 10, 0, 3, 7 };

    private HScrollView mhsView;

    public ShutterFragment() {
        // empty
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set when a countdown starts and cleared in onFinish; while true, fire clicks are ignored.
     */
    private boolean isCountingDown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_shutter2, container, false);
        if( v != null){
            mbtFire = (Button)v.findViewById(R.id.btnFire);
            mbtFire.setOnClickListener(this);

            mhsView = (HScrollView)v.findViewById(R.id.horizontalScrollView1);
        }else{
            Log.e(TAG, "view is null!");
        }
        return v;
    }

    private static final String CACHE_KEY = StoreKey.SHUTTER_HSCROLLER_POS;
    // Container Activity must implement this interface

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.v(TAG, "onAttach");
        try {
            // The host must implement OnFireListener; a failed cast is rethrown with the
            // activity's name. The reference is cleared again in onDetach.
            mListener = (OnFireListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume(){
        super.onResume();

        // A null value means no position has been saved yet, so the scroller keeps its layout
        // position. A stored value must be a decimal integer, or parseInt throws.
        String sPos = StorageUtils.getValue(CACHE_KEY);
        if( sPos != null){
            int pos = Integer.parseInt(sPos);
            mhsView.scrollTo(pos);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // save current position
        StorageUtils.store(CACHE_KEY, String.valueOf(mhsView.getPosition()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.btnFire:
                if(isCountingDown){// continuing counting
                    Log.v(TAG, "is Counting down , ignored this click");
                    break;
                }

                Log.v(TAG, "click fire button");
                int pos = mhsView.getPosition();
                // A position outside DELAY_SECONDS is logged, and the click does nothing.
                if (pos < 0 ||  (pos >= DELAY_SECONDS.length)){
                    Log.e(TAG, "invalid scroll position:"+pos);
                    break;
                }

                final int delayedSeconds = DELAY_SECONDS[pos];
                boolean ret = mListener.onFire(delayedSeconds);
                // A refused fire, or a zero delay, leaves the button unchanged and starts no
                // countdown.
                if (ret && (delayedSeconds > 0)) {
                    isCountingDown = true;

                    mbtFire.setBackgroundResource(R.drawable.fire_button_focus2);
                    // Ticks every 500 ms for the whole delay.
                    new CountDownTimer(delayedSeconds * 1000, 500) {

                        public void onTick(long millisUntilFinished) {
                            Log.v(TAG, "onTick:" + millisUntilFinished);

                            // Counts the half-seconds left and acts only on even counts, so the
                            // number changes once per second. With 4000 ms left, 4000/500 rounds
                            // to 8, which is even, so the button shows 4. With 3500 ms left the
                            // count is 7, and nothing changes.
                            long doubleTime = Math.round((double)millisUntilFinished / 500);
                            if (doubleTime % 2 == 0) {
                                mbtFire.setBackgroundResource(R.drawable.fire_button_focus2);
                                mbtFire.setText(String.valueOf(doubleTime / 2));
                            }
                        }

                        public void onFinish() {
                            Log.v(TAG, "on Count Down Finish");
                            // Clears the number, restores the normal selector background and
                            // accepts clicks again.
                            mbtFire.setText("");
                            mbtFire.setBackgroundResource(R.drawable.btn_fire_bg_selector);
                            isCountingDown = false;

                        }
                    }.start();

                }
                break;
            default:
                Log.w(TAG, "undefined Click View id");
                break;
        }
    }
}

/*
 * Drives an on-screen numeric keypad that edits a fixed-width number shown in a TextView. The
 * constructor routes every key in the given layout to onClick, which calls the digit, delete or
 * done handler. Digit and delete rewrite the text and notify the listener; done slides the keypad
 * out of view. init binds the target view, the width and the maximum, and makes the next digit
 * replace the value instead of appending to it.
 */
package com.quavevia.maxstone.utils;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavevia.maxstone.R;

import java.util.Arrays;

public class NumberKeyboardController implements OnClickListener {

    /**
     * Every id listed here must exist in the layout given to the constructor, because the result
     * of findViewById is used without a check.
     */
    private static int[] CLICK_LIST = {R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4, R.id.btnKey5,
            R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9, R.id.btnKeyDone, R.id.btnKey0,
            R.id.btnKeyDelete};

    private TextView mTextView;
    private LinearLayout mllKeyboard;
    private TranslateAnimation mAnimationUp;
    private TranslateAnimation mAnimationDown;
    /**
     * Number of characters the shown value is padded or cut to; it is 2 until setWidthLimit or
     * init changes it.
     */
    private int mWidthLimit = 2;
    /**
     * Set true by init so that the first digit starts a fresh value; onKeyNumber clears it after
     * that.
     */
    private boolean isTyped;
    /**
     * Stays 0 until setMaxValue or init sets it, and in that case every digit replaces the whole
     * value.
     */
    private int maxValue;

    public interface OnNumberChangeListener {
        public void onChange(View v);
    }

    private OnNumberChangeListener mNumberChangeListener;

    public NumberKeyboardController(LinearLayout keyboardView) {
        mllKeyboard = keyboardView;
        // Slides the keypad up from one of its own heights below into place over 300 ms; the down
        // animation is the reverse.
        mAnimationUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        mAnimationUp.setDuration(300);

        mAnimationDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        mAnimationDown.setDuration(300);


        for (int id : CLICK_LIST) {
            keyboardView.findViewById(id).setOnClickListener(this);
        }

    }


    public void setTextView(TextView view) {
        mTextView = view;
    }

    public void setWidthLimit(int width) {
        mWidthLimit = width;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnKey1:
                onKeyNumber(1);
                break;
            case R.id.btnKey2:
                onKeyNumber(2);
                break;
            case R.id.btnKey3:
                onKeyNumber(3);
                break;
            case R.id.btnKey4:
                onKeyNumber(4);
                break;
            case R.id.btnKey5:
                onKeyNumber(5);
                break;
            case R.id.btnKey6:
                onKeyNumber(6);
                break;
            case R.id.btnKey7:
                onKeyNumber(7);
                break;
            case R.id.btnKey8:
                onKeyNumber(8);
                break;
            case R.id.btnKey9:
                onKeyNumber(9);
                break;
            case R.id.btnKeyDone:
                onKeyDone();
                break;
            case R.id.btnKey0:
                onKeyNumber(0);
                break;
            case R.id.btnKeyDelete:
                onKeyDelete();
                break;
            default:
                break;
        }
    }


    /**
     * The listener must be set before this runs. For example, with width 3, "123" gives "012".
     * With width 2, "5" gives "00", and "123" keeps its first two characters as "12".
     */
    private void onKeyDelete() {
        CharSequence text = mTextView.getText();
        // shift the digits one place right, padding with '0' on the left
        char[] new_text = new char[mWidthLimit];
        Arrays.fill(new_text, '0');
        for (int i = 1; i < text.length() && i <= new_text.length; i++) {
            new_text[new_text.length - i] = text.charAt(text.length() - i - 1);
        }
        mTextView.setText(new_text, 0, new_text.length);
        mNumberChangeListener.onChange(mTextView);
    }

    private void onKeyDone() {
        hideKeyboard();
    }

    /**
     * The current text must parse as an integer, or Integer.valueOf throws NumberFormatException.
     * For example, with max 59, text "05" and key 7, the value becomes 57. A further 3 makes 573,
     * which is above 59, so the value restarts at 3 and is padded by Utils.getFixedWidthString.
     */
    private void onKeyNumber(int number) {
        CharSequence text = mTextView.getText();
        int oldValue = Integer.valueOf(text.toString());
        int newValue = oldValue * 10 + number;

        if (newValue > maxValue || isTyped) {
            newValue = number;
            isTyped = false;
        }
        mTextView.setText(Utils.getFixedWidthString(newValue, mWidthLimit));
        mNumberChangeListener.onChange(mTextView);
    }


    /**
     * Animates only when the keypad is not already visible, so repeated calls do not restart the
     * slide. clearAnimation cancels a slide that is still running before the new one starts.
     */
    public void showKeyboard() {
        if (mllKeyboard != null) {
            if (mllKeyboard.getVisibility() != View.VISIBLE) {
                mllKeyboard.clearAnimation();
                mllKeyboard.startAnimation(mAnimationUp);
                mllKeyboard.setVisibility(View.VISIBLE);
            }
        }
    }


    public void hideKeyboard() {
        if (mllKeyboard != null) {
            if (mllKeyboard.getVisibility() != View.GONE) {
                mllKeyboard.clearAnimation();
                mllKeyboard.startAnimation(mAnimationDown);
                mllKeyboard.setVisibility(View.GONE);
            }
        }
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        mNumberChangeListener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Call this each time the keypad is attached to a field, so the first digit replaces that
     * field's value.
     */
    public void init(TextView view, int widthLimit, int maxValue) {
        isTyped = true;
        setTextView(view);
        setWidthLimit(widthLimit);
        setMaxValue(maxValue);
    }
}

/*
 * Builds a passcode-style key pad by inflating a layout into this frame, giving every key in its
 * grid one shared click listener and forwarding presses to an OnKeyClickListener. Digit keys are
 * turned into 0 to 9 through a static id-to-digit table. The two side keys each have an icon view
 * and a text view, and the public setters switch between them. The setters use the side-key views
 * found during inflation, so they depend on init having run outside edit mode.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.lovelydate.R;

public class KeyPad extends FrameLayout {

    private ImageView mKeyLeft;
    private ImageView mKeyRight;
    private TextView mKeyLeftText;
    private TextView mKeyRightText;

    private OnKeyClickListener mOnKeyClickListener;

    /**
     * Maps each digit key's view id to the digit it reports; filled once in an anonymous subclass
     * initializer and sized for its ten entries.
     */
    private final static SparseArray<Integer> sKeyMap = new SparseArray<Integer>(10) {{
        put(R.id.passcode_key_0, 0);
        put(R.id.passcode_key_1, 1);
        put(R.id.passcode_key_2, 2);
        put(R.id.passcode_key_3, 3);
        put(R.id.passcode_key_4, 4);
        put(R.id.passcode_key_5, 5);
        put(R.id.passcode_key_6, 6);
        put(R.id.passcode_key_7, 7);
        put(R.id.passcode_key_8, 8);
        put(R.id.passcode_key_9, 9);
    }};

    public KeyPad(Context context) {
        super(context);
        init();
    }

    public KeyPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyPad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Skipped in the layout editor preview, where no layout is inflated, no listeners are attached
     * and the four side-key fields stay null. Only two levels are walked: the keypad's children
     * are taken as row ViewGroups, and the rows' children as keys.
     */
    private void init() {
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.key_pad, this, true);
            ViewGroup passcodeKeys = (ViewGroup) findViewById(R.id.keypad);
            int cnt = passcodeKeys.getChildCount();
            for (int i = 0; i < cnt; i++) {
                ViewGroup row = (ViewGroup) passcodeKeys.getChildAt(i);
                int rcnt = row.getChildCount();
                for (int j = 0; j < rcnt; j++) {
                    View child = row.getChildAt(j);
                    // mOnClickListener has a field initializer, which runs before any constructor
                    // body, so it is already set when a constructor calls init.
                    child.setOnClickListener(mOnClickListener);
                    switch (child.getId()) {
                        case R.id.passcode_key_left:
                            mKeyLeft = (ImageView) child;
                            break;
                        case R.id.passcode_key_left_text:
                            mKeyLeftText = (TextView) child;
                            break;
                        case R.id.passcode_key_right:
                            mKeyRight = (ImageView) child;
                            break;
                        case R.id.passcode_key_right_text:
                            mKeyRightText = (TextView) child;
                            break;
                    }
                }
            }
        }
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        mOnKeyClickListener = listener;
    }

    /**
     * Each side holds an icon and a text view in the same slot; icon setters show the icon and
     * remove the text with GONE, and text setters do the reverse.
     */
    public void setKeyLeftIcon(int resId) {
        mKeyLeft.setImageResource(resId);
        mKeyLeft.setVisibility(View.VISIBLE);
        mKeyLeftText.setVisibility(View.GONE);
    }

    public void setKeyRightIcon(int resId) {
        mKeyRight.setImageResource(resId);
        mKeyRight.setVisibility(View.VISIBLE);
        mKeyRightText.setVisibility(View.GONE);
    }

    public void setKeyLeftText(String text) {
        mKeyLeft.setVisibility(View.GONE);
        mKeyLeftText.setVisibility(View.VISIBLE);
        mKeyLeftText.setText(text);
    }

    public void setKeyRightText(String text) {
        mKeyRight.setVisibility(View.GONE);
        mKeyRightText.setVisibility(View.VISIBLE);
        mKeyRightText.setText(text);
    }

    private final OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Presses are dropped while no listener is set. A side's icon and text views trigger
            // the same callback, so the listener can't tell which one was showing.
            if (mOnKeyClickListener != null) {
                switch (v.getId()) {
                    case R.id.passcode_key_left:
                    case R.id.passcode_key_left_text:
                        mOnKeyClickListener.onKeyLeftClick();
                        break;
                    case R.id.passcode_key_right:
                    case R.id.passcode_key_right_text:
                        mOnKeyClickListener.onKeyRightClick();
                        break;
                    default:
                        // Every other key id is looked up in sKeyMap, and the Integer found is
                        // unboxed to int for onKeyClick.
                        mOnKeyClickListener.onKeyClick(sKeyMap.get(v.getId()));
                }
            }
        }
    };

    public interface OnKeyClickListener {
        void onKeyLeftClick();

        void onKeyRightClick();

        void onKeyClick(int key);
    }

}

/*
 * Claims every touch event without calling the TextView handling, so touches landing on it stop
 * here and reach neither its own click handling nor its parent's handler.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class MaskTextView extends TextView {

    public MaskTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MaskTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskTextView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}

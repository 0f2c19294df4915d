/*
 * A TextView that uses the poster typeface from FontUtils in place of its default font.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvaza.lovelydate.utils.FontUtils;

public class PosterTextView extends TextView {

    public PosterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PosterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PosterTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor preview the typeface is not loaded, and the view keeps its default
        // font.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getPosterTypeface(context));
        }
    }

}

/*
 * Draws a horizontal row of equal squares, with the square at the current index in the selected
 * colour. onMeasure fixes the height to one square plus a gap above and below, and computes the
 * offset that centres the row in the measured width; onDraw lays the squares out from that offset.
 * setIndicatorCount triggers a new layout because the offset depends on the count, while
 * setIndicator only redraws.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.galvaza.lovelydate.R;

public class IndicatorView extends View {
    private int mIndicatorIconSize;
    private int mIndicatorIconGap;
    private int mIndicatorIconSelectedColor;
    private int mIndicatorIconColor;
    private int mCount;
    private int mIndex;
    private Paint mPaint;
    private Rect mRect;
    private int mOffsetX;
    private int mOffsetY;

    private int mMinHeight;

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorView(Context context) {
        super(context);
        init();
    }

    private void init() {
        final Resources res = getContext().getResources();
        mIndicatorIconSize = res.getDimensionPixelSize(R.dimen.indicator_icon_size);
        mIndicatorIconGap = res.getDimensionPixelSize(R.dimen.indicator_icon_gap);
        mIndicatorIconSelectedColor = res.getColor(R.color.indicator_selected_color);
        mIndicatorIconColor = res.getColor(R.color.indicator_color);

        // This fixed height is forced on the view by onMeasure.
        mMinHeight = mIndicatorIconSize + mIndicatorIconGap * 2;

        mCount = 1;
        mIndex = 0;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mRect = new Rect();
    }

    /**
     * Remeasures and redraws, so the squares and their centring follow the new count.
     */
    public void setIndicatorCount(int count) {
        mCount = count;
        requestLayout();
        invalidate();
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * The index is clamped to 0..mCount-1: with 4 squares, 7 becomes 3 and -2 becomes 0. With a
     * count of 0 the index becomes -1 and no square is drawn.
     */
    public void setIndicator(int index) {
        if (index < 0) {
            index = 0;
        }

        mIndex = (index >= mCount ? mCount - 1 : index);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // The extra gap skips the leading gap that onMeasure includes in the row width.
        canvas.translate(mOffsetX + mIndicatorIconGap, mOffsetY);
        int x = 0;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mIndex ? mIndicatorIconSelectedColor : mIndicatorIconColor);
            mRect.set(x, 0, x + mIndicatorIconSize, mIndicatorIconSize);
            canvas.drawRect(mRect, mPaint);
            x = x + mIndicatorIconSize + mIndicatorIconGap;
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY));

        final int height = getMeasuredHeight();
        // Because the height is exactly one square plus two gaps, this offset equals the gap.
        mOffsetY = (height - mIndicatorIconSize) / 2;

        final int width = getMeasuredWidth();

        // The row width is the count of squares, each followed by a gap, plus one leading gap.
        // With size 10, gap 5 and count 3 in width 100, the offset is (100 - 50) / 2 = 25, so the
        // squares span 30 to 70, leaving 30 on each side.
        mOffsetX = (width - ((mIndicatorIconSize + mIndicatorIconGap) * mCount + mIndicatorIconGap)) / 2;
    }
}

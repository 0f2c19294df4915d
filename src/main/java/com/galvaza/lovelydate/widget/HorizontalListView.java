/*
 * Lays out every adapter item on each layout pass, left to right at full height, and scrolls them
 * by the view's scroll offset rather than by moving children. onLayout records the total content
 * width, which the gesture listener uses to clamp scrolling; with the scroll offset, it also maps
 * a tap to a child. Data changes only request a new layout, which rebuilds all children from the
 * adapter.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galvaza.lovelydate.R;

/**
 * A one-row list that scrolls sideways: the adapter's views side by side, dividerWidth apart. A
 * tap on one calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private final int mDividerWidth;
    /**
     * The width of all items plus the gaps between them, set in onLayout; it is 0 before the first
     * layout or with no items.
     */
    private int mContentWidth;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        try {
            mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth, 0);
        } finally {
            a.recycle();
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event is needed for the detector to report the later
                // scroll and tap.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolling is clamped to 0 through content width minus view width. For example,
                // content of 900 in a 400-pixel view allows 0 to 500, and content narrower than
                // the view allows no scrolling.
                int max = Math.max(0, mContentWidth - getWidth());
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) distanceX)), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content coordinates, because children keep their unscrolled
                // positions.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // The child index equals the adapter position, because onLayout adds one
                        // child per item in order. A tap in a divider gap finds no child and
                        // returns false.
                        return performItemClick(child, i, mAdapter.getItemId(i));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // All children are dropped and rebuilt on every layout; getView gets a null convertView,
        // so no view is reused.
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            // The width is left unconstrained so each item takes its natural width; the height is
            // forced to the view's height.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth() + mDividerWidth;
        }
        // Removes the gap added after the last item. For example, two 100-pixel items with a
        // 10-pixel divider end with x at 220, giving a width of 210; with no items, x is 0 and max
        // keeps the width at 0.
        mContentWidth = Math.max(0, x - mDividerWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event; the base class handles only the events the detector does
        // not consume.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}

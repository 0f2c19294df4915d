/*
 * Composite tab: an inner Button shows the title, and a bar beneath it takes a selected colour
 * when checked and turns transparent otherwise. Clicks on the inner Button go to a listener with
 * the TabButton itself as the view, and the title can come from android:text in layout XML.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvaza.lovelydate.R;

public class TabButton extends RelativeLayout {
	/**
	 * Attributes read from XML; ATTR_TEXT and ATTR_CHECKED are indexes into this array and must
	 * follow its order.
	 */
	private static final int[] sAttributes = new int[]{
			android.R.attr.text,
			android.R.attr.checked
	};
	private static final int ATTR_TEXT = 0;
	private static final int ATTR_CHECKED = 1;

	private Button mTextView;
	private View mSelectedBar;

	private int mSelectedColor;
	private boolean mChecked;

	private OnClickListener mOnClickListener;

	public TabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TabButton(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		mSelectedColor = context.getResources().getColor(R.color.invite_tab_selected);

		LayoutInflater.from(context).inflate(R.layout.tab_btn, this, true);

		mTextView = (Button) findViewById(R.id.title);
		// Passing TabButton.this rather than the Button lets callers cast the view to TabButton,
		// as TabView does.
		mTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) {
					mOnClickListener.onClick(TabButton.this);
				}
			}
		});
		mSelectedBar = findViewById(R.id.selected_bar);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, sAttributes);
			// recycle runs in finally, so the TypedArray is returned even if reading throws. The
			// text is set only when the attribute is present; otherwise the layout's own title
			// stays.
			try {
				CharSequence text = a.getText(ATTR_TEXT);
				if (text != null) {
					mTextView.setText(text);
				}
			} finally {
				a.recycle();
			}
		}
	}

	public void setChecked(boolean checked) {
		mSelectedBar.setBackgroundColor(checked ? mSelectedColor : Color.TRANSPARENT);
		mChecked = checked;
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// The listener is stored rather than passed to the superclass, so it fires only through
		// the inner Button's click, not on taps elsewhere in the layout.
		mOnClickListener = listener;
	}
}

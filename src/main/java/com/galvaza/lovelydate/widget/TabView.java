/*
 * Two-tab bar switching between an Invited and an Invite tab, with exactly one checked at a time
 * and Invite checked at start. Each TabButton carries its Type as its view tag. A tap checks that
 * tab through setCheckedType and then tells an optional listener, so the listener already sees the
 * new checked type.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.galvaza.lovelydate.R;

public class TabView extends FrameLayout {
	public enum Type {
		Invited,
		Invite,
	}

	private OnTabClickListener mOnTabClickListener;

	private TabButton mChecked;
	private TabButton mInvitedButton;
	private TabButton mInviteButton;
	private final OnClickListener mTabButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// v is the TabButton itself because TabButton passes itself to its click listener; the
			// tag set in init gives the Type.
			TabButton btn = (TabButton) v;
			setCheckedType((Type) btn.getTag());
			if (mOnTabClickListener != null) {
				mOnTabClickListener.onClick(v);
			}
		}
	};

	public TabView(Context context) {
		super(context);
		init();
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.invite_tab_view, this, true);
		mInvitedButton = (TabButton) findViewById(R.id.invite_tab_invited);
		mInvitedButton.setTag(Type.Invited);
		mInvitedButton.setOnClickListener(mTabButtonClickListener);
		mInviteButton = (TabButton) findViewById(R.id.invite_tab_invite);
		mInviteButton.setTag(Type.Invite);
		mInviteButton.setOnClickListener(mTabButtonClickListener);
		// Starts on Invite; mChecked must name the same button that is marked checked here.
		mInviteButton.setChecked(true);
		mChecked = mInviteButton;
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		mOnTabClickListener = listener;
	}

	public TabButton getCheckedButton() {
		return mChecked;
	}

	public Type getCheckedType() {
		TabButton btn = getCheckedButton();
		return (Type) btn.getTag();
	}

	public void setCheckedType(Type type) {
		// Both tabs are unchecked first so only the chosen one ends with a coloured bar, e.g.
		// setCheckedType(Invited) leaves Invite's bar transparent. A null type throws in the
		// switch after both are cleared, leaving neither checked.
		mInviteButton.setChecked(false);
		mInvitedButton.setChecked(false);
		switch (type) {
			case Invite:
				mChecked = mInviteButton;
				break;
			case Invited:
				mChecked = mInvitedButton;
				break;
		}
		mChecked.setChecked(true);
	}

	public interface OnTabClickListener {
		public void onClick(View view);
	}
}

/*
 * Shows a row of sticker sets above a grid of the selected set's stickers, and reports sticker
 * taps to an optional listener. Picking a set marks it in the set adapter, gives the grid a new
 * adapter for that set and shows a text mask over the grid when preferences block that set. The
 * set adapter holds the selected position, which both the row highlight and the grid contents
 * read. isBlocked is shared by the grid mask and each set icon's overlay.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.AssetsManager.Block;
import com.galvaza.lovelydate.controller.AssetsManager.Sticker;
import com.galvaza.lovelydate.controller.AssetsManager.StickerSet;
import com.galvaza.lovelydate.utils.Preferences;

public class StickerPickerView extends RelativeLayout {
	public static final String TAG = StickerPickerView.class.getSimpleName();

	private TextView mStickerMaskView;
	private HorizontalListView mStickerSetList;
	private GridView mStickerGrid;

	private StickerSetAdapter mStickerSetAdapter;
	private StickerGridAdapter mStickerGridAdapter;

	private OnStickerClickListener mOnStickerClickListener;

	public StickerPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StickerPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StickerPickerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		final Context context = getContext();
		LayoutInflater.from(getContext()).inflate(R.layout.sticker_picker_view, this, true);

		// Mask View for blocked sticker sets
		mStickerMaskView = (TextView) findViewById(R.id.sticker_mask);
		// Hidden at start because init never checks the initial set's blocked state; only a tap on
		// a set updates the mask.
		mStickerMaskView.setVisibility(View.GONE);

		// Sticker set list widget
		mStickerSetList = (HorizontalListView) findViewById(R.id.sticker_set_list);
		mStickerSetAdapter = new StickerSetAdapter(context);
		mStickerSetList.setAdapter(mStickerSetAdapter);
		mStickerSetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is stored before notifyDataSetChanged so the redraw moves the
				// border to the tapped icon.
				mStickerSetAdapter.setSelectedSet(position);
				mStickerSetAdapter.notifyDataSetChanged();

				StickerSet set = mStickerSetAdapter.getSelectedStickerSet();
				// mStickerGrid is assigned further down in init, but this listener only runs on a
				// tap, after init has finished. Each tap gives the grid a fresh adapter for the
				// chosen set.
				mStickerGrid.setAdapter(new StickerGridAdapter(context, set));

				// Handle mask view visibility
				mStickerMaskView.setVisibility(View.GONE);
				// The mask is hidden first so a mask shown for an earlier set does not stay over
				// an open one. When the set is blocked, the message comes from its first block,
				// matching how isBlocked decides.
				if (isBlocked(getContext(), set)) {
					mStickerMaskView.setText(set.blocks[0].getStringResId());
					mStickerMaskView.setVisibility(View.VISIBLE);
				}
			}
		});

		// Sticker grid widget
		mStickerGrid = (GridView) findViewById(R.id.sticker_grid);
		// mSelectedSet starts at 0, so the grid first shows the first sticker set, and
		// AssetsManager must supply at least one set.
		mStickerGridAdapter = new StickerGridAdapter(context, mStickerSetAdapter.getSelectedStickerSet());
		mStickerGrid.setAdapter(mStickerGridAdapter);
		mStickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnStickerClickListener != null) {
					// The item comes from the grid's current adapter, which after any set tap is
					// the one built in the set-list listener, not mStickerGridAdapter.
					Sticker sticker = (Sticker) parent.getAdapter().getItem(position);
					mOnStickerClickListener.onStickerClick(StickerPickerView.this, sticker);
				}
			}
		});
	}

	// Only the first block of a set decides whether it is blocked
	private static boolean isBlocked(Context context, StickerSet set) {
		// A set with no blocks skips the loop and counts as open. For the first block,
		// GroupInvitation stays blocked until a group invite exists, Facebook until a Facebook
		// login, and any other kind is always blocked. E.g. blocks {Facebook, GroupInvitation}
		// with a Facebook login returns false whatever the invite state.
		for (Block block : set.blocks) {
			switch (block) {
				case GroupInvitation:
					return !Preferences.getInstance(context).hasGroupInvite();
				case Facebook:
					return !Preferences.getInstance(context).isFacebookLogon();
				default:
					return true;
			}
		}
		return false;
	}

	public void setOnStickerClickListener(OnStickerClickListener listener) {
		mOnStickerClickListener = listener;
	}

	public interface OnStickerClickListener {
		public void onStickerClick(View view, Sticker sticker);
	}

	/**
	 * Adapter for the set row that also holds the selected position; nothing here resets that
	 * position when the data changes.
	 */
	public static class StickerSetAdapter extends ArrayAdapter<StickerSet> {
		private int mSelectedSet;

		public StickerSetAdapter(Context context) {
			super(context, R.layout.sticker_set_view, AssetsManager.getInstance().getStickerSets());
		}

		public StickerSet getSelectedStickerSet() {
			return getItem(mSelectedSet);
		}

		public void setSelectedSet(int position) {
			mSelectedSet = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_set_view, null);
				holder = new ViewHolder();

				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.maskView = convertView.findViewById(R.id.icon_mask);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StickerSet set = getItem(position);
			// Both the mask visibility and the background are set on every call because recycled
			// rows keep the state of the set they showed before.
			if (isBlocked(getContext(), set)) {
				holder.maskView.setVisibility(View.VISIBLE);
			} else {
				holder.maskView.setVisibility(View.GONE);
			}

			if (position == mSelectedSet) {
				holder.iconView.setBackgroundResource(R.drawable.image_border);
			} else {
				holder.iconView.setBackgroundDrawable(null);
			}
			holder.iconView.setImageDrawable(set.getImage());
			return convertView;
		}
	}

	public static class StickerGridAdapter extends ArrayAdapter<Sticker> {
		public StickerGridAdapter(Context context, StickerSet set) {
			// One adapter per set, backed by the list the set returns.
			super(context, R.layout.sticker_view, set.getStickers());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_view, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Sticker sticker = getItem(position);
			holder.iconView.setImageDrawable(sticker.getImage());
			return convertView;
		}
	}

	/**
	 * Shared by both adapters; maskView stays null for grid cells, which only use iconView.
	 */
	private static class ViewHolder {
		ImageView iconView;
		View maskView;
	}
}

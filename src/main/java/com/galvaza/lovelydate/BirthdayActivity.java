package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Friends with a birthday, the next birthday first; a tap opens the friend's birthday view.
 */
public class BirthdayActivity extends Activity {

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bday_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setEmptyView(findViewById(R.id.empty_view));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = (Friend) parent.getItemAtPosition(position);
                ActivityUtils.launchActivity(BirthdayActivity.this,
                        IntentUtils.getBirthdayViewIntent(BirthdayActivity.this, friend.mId));
            }
        });

        new AsyncTask<Void, Void, List<Friend>>() {
            @Override
            protected List<Friend> doInBackground(Void... params) {
                return loadFriends(BirthdayActivity.this);
            }

            @Override
            protected void onPostExecute(List<Friend> friends) {
                mListView.setAdapter(new FriendAdapter(BirthdayActivity.this, friends));
            }
        }.execute();
    }

    /**
     * Friends with a birthday (stored as MMDD), ordered by birthday, starting from today's date:
     * those still to come this year first, then those that come next year.
     */
    static List<Friend> loadFriends(Context context) {
        Calendar today = Calendar.getInstance();
        int todaySignature = (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
        List<Friend> coming = new ArrayList<>();
        List<Friend> nextYear = new ArrayList<>();
        Cursor c = context.getContentResolver().query(Friend.CONTENT_URI, Friend.PROJECTION,
                Friend.BIRTHDAY + ">0", null, Friend.ORDER_BY_BIRTHDAY);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Friend friend = new Friend(c);
                    (friend.mBirthday >= todaySignature ? coming : nextYear).add(friend);
                }
            } finally {
                c.close();
            }
        }
        coming.addAll(nextYear);
        return coming;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ActivityUtils.finish(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class FriendAdapter extends ArrayAdapter<Friend> {
        private final SimpleDateFormat mDateFormat;

        FriendAdapter(Context context, List<Friend> friends) {
            super(context, R.layout.friend_item, friends);
            mDateFormat = new SimpleDateFormat(context.getString(R.string.bday_view_header_time_format));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.friend_item, parent, false);
            }
            Friend friend = getItem(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(friend.mDisplayName);
            Calendar cal = Calendar.getInstance();
            CalendarUtils.makeHourOnly(cal, 0);
            cal.set(Calendar.MONTH, friend.mBirthday / 100 - 1);
            cal.set(Calendar.DAY_OF_MONTH, friend.mBirthday % 100);
            ((TextView) convertView.findViewById(R.id.sub_title)).setText(mDateFormat.format(cal.getTime()));
            ((NetworkImageView) convertView.findViewById(R.id.icon)).setImageUrl(friend.mProfileIcon,
                    VolleyController.getInstance().getImageLoader());
            convertView.findViewById(R.id.checked).setVisibility(View.GONE);
            return convertView;
        }
    }
}

package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.UserInterface;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.widget.TabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Invite tab: the friends to choose from, the current guests already chosen. Invited tab: the
 * event's attendees with their replies. Done returns the chosen user ids under
 * ActivityUtils.FRIEND_RESPONSE.
 */
public class InviteActivity extends Activity {

    private TabView mTabView;
    private ListView mListView;
    private TextView mEmptyView;
    private List<Friend> mFriends = new ArrayList<>();
    private List<Attendee> mAttendees = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.list);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mListView.setEmptyView(mEmptyView);
        mTabView = (TabView) findViewById(R.id.tab_view);
        mTabView.setCheckedType(IntentUtils.isInvite(getIntent()) ? TabView.Type.Invite : TabView.Type.Invited);
        mTabView.setOnTabClickListener(new TabView.OnTabClickListener() {
            @Override
            public void onClick(View view) {
                showTab();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // shows the row's new check mark
                ((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
            }
        });

        final long eventId = IntentUtils.getEventId(getIntent());
        final String[] guests = IntentUtils.getGuests(getIntent());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mFriends = loadFriends();
                mAttendees = loadAttendees(eventId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<String> chosen = guests == null ? new ArrayList<String>() : Arrays.asList(guests);
                for (int i = 0; i < mFriends.size(); i++) {
                    mFriendChoices.put(i, chosen.contains(mFriends.get(i).mUserId));
                }
                showTab();
            }
        }.execute();
    }

    /** The Invite tab's choices, kept while the Invited tab shows. */
    private final SparseBooleanArray mFriendChoices = new SparseBooleanArray();

    private void showTab() {
        if (mTabView.getCheckedType() == TabView.Type.Invite) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setAdapter(new PeopleAdapter<>(this, mFriends, true));
            for (int i = 0; i < mFriends.size(); i++) {
                mListView.setItemChecked(i, mFriendChoices.get(i));
            }
            mEmptyView.setText(R.string.s_message_empty_invite);
        } else {
            keepChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.setAdapter(new PeopleAdapter<>(this, mAttendees, false));
            mEmptyView.setText(R.string.s_message_empty_attender);
        }
    }

    private void keepChoices() {
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            mFriendChoices.clear();
            for (int i = 0; i < mFriends.size(); i++) {
                mFriendChoices.put(i, checked.get(i));
            }
        }
    }

    private List<Friend> loadFriends() {
        List<Friend> friends = new ArrayList<>();
        Cursor c = getContentResolver().query(Friend.CONTENT_URI, Friend.PROJECTION, null, null,
                UserInterface.ORDER_BY_NAME);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    friends.add(new Friend(c));
                }
            } finally {
                c.close();
            }
        }
        return friends;
    }

    private List<Attendee> loadAttendees(long eventId) {
        List<Attendee> attendees = new ArrayList<>();
        Cursor c = getContentResolver().query(Attendee.CONTENT_URI, Attendee.PROJECTION,
                Attendee.EVENT_ID_SELECTION, new String[] { Long.toString(eventId) }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    attendees.add(new Attendee(c));
                }
            } finally {
                c.close();
            }
        }
        return attendees;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                return true;
            case R.id.menu_done:
                keepChoices();
                List<String> chosen = new ArrayList<>();
                for (int i = 0; i < mFriends.size(); i++) {
                    if (mFriendChoices.get(i)) {
                        chosen.add(mFriends.get(i).mUserId);
                    }
                }
                Intent data = new Intent();
                data.putExtra(ActivityUtils.FRIEND_RESPONSE, chosen.toArray(new String[chosen.size()]));
                setResult(RESULT_OK, data);
                ActivityUtils.finish(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static class PeopleAdapter<T> extends ArrayAdapter<T> {
        private final boolean mChoosing;

        PeopleAdapter(Context context, List<T> people, boolean choosing) {
            super(context, R.layout.friend_item, people);
            mChoosing = choosing;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.friend_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView reply = (TextView) convertView.findViewById(R.id.sub_title);
            CheckBox checked = (CheckBox) convertView.findViewById(R.id.checked);
            String icon;
            T person = getItem(position);
            if (person instanceof Friend) {
                Friend friend = (Friend) person;
                name.setText(friend.mDisplayName);
                icon = friend.mProfileIcon;
                reply.setVisibility(View.GONE);
                checked.setChecked(((ListView) parent).isItemChecked(position));
            } else {
                Attendee attendee = (Attendee) person;
                name.setText(attendee.mDisplayName);
                icon = attendee.mProfileIcon;
                reply.setVisibility(View.VISIBLE);
                reply.setText(attendee.mRsvp == RSVP.Attending ? R.string.s_friend_list_title_attend
                        : attendee.mRsvp == RSVP.Declined ? R.string.s_friend_list_title_decline
                        : R.string.s_event_status_invited);
            }
            checked.setVisibility(mChoosing ? View.VISIBLE : View.GONE);
            ((NetworkImageView) convertView.findViewById(R.id.icon)).setImageUrl(icon,
                    VolleyController.getInstance().getImageLoader());
            return convertView;
        }
    }
}

/*
 * Builds one Event from the object under "data", mapping server fields onto Event fields and
 * marking it as attending, hosted and from the LovelyDay source; subclasses reuse toEvent for each
 * element of a list.
 */
package com.galvaza.lovelydate.lds;

import android.content.Context;

import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.LdsUtils;
import com.galvaza.lovelydate.utils.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EventResponse extends LdsResponse {
	private static final String TAG = LogHelper.getTag(EventResponse.class);

	public final Event mEvent;

	public EventResponse(Context context, JSONObject json) throws JSONException {
		super(json);
		if (mData != null) {
			mEvent = toEvent(context, mData);
		} else {
			mEvent = null;
		}
	}

	protected Event toEvent(Context context, JSONObject json) {
		Event e = new Event();
		// A missing "pkey" becomes the id "0", since optLong defaults to zero.
		e.mEventId = Long.toString(json.optLong("pkey"));
		e.mIconPath = json.optString("thumbnail");
		e.mTitle = json.optString("title");
		e.mAllDay = json.optInt("is_whole_day", 0) == 1;
		// The reminder lookup depends on the all-day flag, so mAllDay must be set before this
		// call.
		e.mRemindTime = ReminderMap.getInstance(context).getValueByReminderType(e.mAllDay,
			json.optInt("reminder_type", 0));
		// RSVP, hosted and source are fixed rather than read from the JSON, so every event from
		// this response looks alike in these fields.
		e.mRsvp = RSVP.Attending;
		e.mEndTime = LdsUtils.parseTime(json.optString("end_time"));
		e.mStartTime = LdsUtils.parseTime(json.optString("start_time"));
		e.mDesc = json.optString("description");
		e.mHosted = true;
		e.mSource = Source.LovelyDay;
		return e;
	}
}

/*
 * Turns a response whose "data" is an array of event objects into a list of Event values, each
 * built by the inherited toEvent.
 */
package com.galvaza.lovelydate.lds;

import android.content.Context;

import com.galvaza.lovelydate.data.Event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListResponse extends EventResponse {
	public final ArrayList<Event> mList;
	public EventListResponse(Context context, JSONObject json) throws JSONException {
		super(context, json);
		// A missing or non-array "data" leaves the list empty; the inherited mEvent stays null
		// because "data" is not an object here.
		JSONArray list = json.optJSONArray("data");
		mList = new ArrayList<Event>();
		if (list != null) {
			for (int i = 0, cnt = list.length(); i < cnt; i++) {
				Event e = toEvent(context, list.getJSONObject(i));
				if (e != null) {
					mList.add(e);
				}
			}
		}
	}
}

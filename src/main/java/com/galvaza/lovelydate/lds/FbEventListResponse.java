/*
 * Reads the top-level "data" array into FbEvent objects, one per element; a missing or non-array
 * "data" yields an empty list.
 */
package com.galvaza.lovelydate.lds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbEventListResponse extends LdsResponse {
	public final ArrayList<FbEvent> mList;
	public FbEventListResponse(JSONObject json) throws JSONException {
		super(json);
		JSONArray list = json.optJSONArray("data");
		mList = new ArrayList<FbEvent>();
		if (list != null) {
			for (int i = 0, cnt = list.length(); i < cnt; i++) {
				// A non-object element makes getJSONObject throw, failing the whole constructor.
				FbEvent e = new FbEvent(list.getJSONObject(i));
				if (e != null) {
					mList.add(e);
				}
			}
		}
	}
}

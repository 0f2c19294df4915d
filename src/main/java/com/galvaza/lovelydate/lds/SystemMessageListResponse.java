/*
 * Reads system messages from the "list" array nested inside the "data" object, mapping each to an
 * id, text, url and parsed creation time.
 */
package com.galvaza.lovelydate.lds;

import com.galvaza.lovelydate.data.SystemMessage;
import com.galvaza.lovelydate.utils.LdsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageListResponse extends LdsResponse {
	public final ArrayList<SystemMessage> mList;

	public SystemMessageListResponse(JSONObject json) throws JSONException {
		super(json);
		mList = new ArrayList<SystemMessage>();
		// Here the array sits one level under "data"; if either level is missing the list stays
		// empty.
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			JSONArray list = data.optJSONArray("list");
			if (list != null) {
				for (int i = 0, cnt = list.length(); i < cnt; i++) {
					SystemMessage m = toSystemMessage(list.getJSONObject(i));
					if (m != null) {
						mList.add(m);
					}
				}
			}
		}
	}

	private SystemMessage toSystemMessage(JSONObject json) {
		SystemMessage m = new SystemMessage();
		// Missing keys fall back to 0 for the id and empty strings for text and url.
		m.mMessageId = json.optInt("pkey");
		m.mMessage = json.optString("msg");
		m.mUrl = json.optString("url");
		m.mCreatedTime = LdsUtils.parseTime(json.optString("created_time"));
		return m;
	}
}

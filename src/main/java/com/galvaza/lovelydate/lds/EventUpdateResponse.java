/*
 * Exposes the top-level "data" number as mEventId, or -1 when it is absent or not numeric.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUpdateResponse extends LdsResponse {
	public final long mEventId;

	public EventUpdateResponse(JSONObject json) throws JSONException {
		super(json);
		mEventId = json.optLong("data", -1);
	}
}

/*
 * Reads "version" and "force_update" from the "data" object; a missing object or key gives null
 * and false respectively.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionResponse extends LdsResponse{
	public final String mVersion;
	public final boolean mForceUpdate;

	public VersionResponse(JSONObject json) throws JSONException {
		super(json);
		mVersion = getStringInData("version", null);
		mForceUpdate = getBooleanInData("force_update", false);
	}
}

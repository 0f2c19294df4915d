/*
 * Reads the "fbid" and "uid" strings from the "data" object, leaving each null when "data" or the
 * key is missing.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResponse extends LdsResponse{
	public final String mFbid;
	public final String mUid;
	
	public UserResponse(JSONObject json) throws JSONException {
		super(json);
		mFbid = getStringInData("fbid", null);
		mUid = getStringInData("uid", null);
	}

}

/*
 * Reads the top-level "data" value as a boolean, falling back to false when it is absent or not
 * boolean-like.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONException;
import org.json.JSONObject;

public class BooleanLdsResponse extends LdsResponse {
	private final boolean mResult;
	
	public BooleanLdsResponse(JSONObject json) throws JSONException {
		super(json);
		mResult = getDataAsBoolean(false);
	}
	
	public boolean getResult() {
		return mResult;
	}
}

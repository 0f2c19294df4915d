/*
 * Wraps a server JSON reply, copying the common "message", "code" and "system_time" fields and
 * keeping "data" when it is an object; subclasses read other shapes of "data" through the
 * protected helpers.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONException;
import org.json.JSONObject;

public class LdsResponse {
    private final JSONObject mJson;
    public final String mMessage;
    public final int mCode;
    public final String mSystemTime;
    public final JSONObject mData;

    public LdsResponse(JSONObject json) throws JSONException {
        mJson = json;
        mMessage = mJson.optString("message");
        mCode = mJson.optInt("code");
        mSystemTime = mJson.optString("system_time");
        // When "data" is an array, number or boolean this is null, so subclasses read the raw json
        // instead.
        mData = mJson.optJSONObject("data");
    }

    protected long getDataAsLong(long defaultValue) {
        return mJson.optLong("data", defaultValue);
    }

    protected boolean getDataAsBoolean(boolean defaultValue) {
        return mJson.optBoolean("data", defaultValue);
    }

    protected String getStringInData(String key, String defaultValue) {
        return (mData != null) ? mData.optString(key, defaultValue) : defaultValue;
    }
    
    protected boolean getBooleanInData(String key, boolean defaultValue) {
        return (mData != null) ? mData.optBoolean(key, defaultValue) : defaultValue;
    }
    
    @Override
    public String toString() {
        return "Response{" + "mJson=" + mJson + "}";
    }
}

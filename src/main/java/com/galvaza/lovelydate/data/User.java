/*
 * Immutable id and name pair with JSON conversion: toJSONString writes both under "id" and "name",
 * and parseJSON and fromJSONString read them back, yielding null for null input.
 */
package com.galvaza.lovelydate.data;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public final String mId;

	public final String mName;

	private static final String ID = "id";
	private static final String NAME = "name";

	public User(String id, String name) {
		mId = id;
		mName = name;
	}

	public static User parseJSON(JSONObject object) {
		// Missing keys become empty strings through optString rather than null.
		return object != null ? new User(object.optString(ID), object.optString(NAME)) : null;
	}

	@Override
	public boolean equals(Object another) {
		boolean result = false;
		if (another != null) {
			if (this == another) {
				result = true;
			} else if (another instanceof User) {
				User anotherUser = (User) another;
				// Both id and name must be non-null and equal, so a user with a null id or name
				// equals only itself.
				result = mId != null && mId.equals(anotherUser.mId);
				result = result && (mName != null && mName.equals(anotherUser.mName));
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The hash mixes id and name with 17 and 31, counting a null field as 0.
		int hashCode = 17;
		hashCode = hashCode * 31 + (mId == null ? 0 : mId.hashCode());
		hashCode = hashCode * 31 + (mName == null ? 0 : mName.hashCode());
		return hashCode;
	}

	public String toJSONString() {
		String jsonString = null;
		try {
			JSONObject json = new JSONObject();
			json.put(ID, mId);
			json.put(NAME, mName);
			jsonString = json.toString();
		} catch (JSONException e) {
			// A JSON failure gives null rather than throwing.
			jsonString = null;
		}
		return jsonString;
	}

	public static User fromJSONString(String jsonString) {
		User user = null;
		if (jsonString == null) {
			user = null;
		} else {
			try {
				JSONObject json = new JSONObject(jsonString);
				user = parseJSON(json);
			} catch (JSONException e) {
				// malformed input yields null
			}
		}
		return user;
	}
}

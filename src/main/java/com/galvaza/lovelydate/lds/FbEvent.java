/*
 * Holds a Facebook event id, a user id, a sticker and a reminder type, given directly or read from
 * a JSON object.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONObject;

public class FbEvent {
	public final String id;
	public final String uid;
	public final String sticker;
	public final int reminderType;

	public FbEvent(String id, String uid, String sticker, int reminderType) {
		this.id = id;
		this.uid = uid;
		this.sticker = sticker;
		this.reminderType = reminderType;
	}

	/**
	 * Missing keys become empty strings and a reminder type of 0.
	 */
	public FbEvent(JSONObject json) {
		this.id = json.optString("fb_event_id");
		this.uid = json.optString("fb_uid");
		this.sticker = json.optString("sticker");
		this.reminderType = json.optInt("reminder_type");
	}
}

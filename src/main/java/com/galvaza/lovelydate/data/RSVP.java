/*
 * Reply states; getReplyList joins Attending and Maybe, each double-quoted, with a comma.
 */
package com.galvaza.lovelydate.data;

public enum RSVP {
	Attending,
	Declined,
	Maybe,
	NotReplied;

	public static String getReplyList() {
		return "\"" + Attending + "\",\"" + Maybe + "\"";
	}
}

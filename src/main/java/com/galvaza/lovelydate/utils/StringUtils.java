/*
 * Null-safe equality, where two nulls are equal, and comma joining with no spaces or escaping: [a,
 * b] gives "a,b", and an empty list gives "".
 */
package com.galvaza.lovelydate.utils;

import android.text.TextUtils;

import java.util.List;

public class StringUtils {

	/**
	 * Null-safe equality, for Strings and for values such as RSVP.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Joins the values with commas, e.g. the "users" parameter of an invite.
	 */
	public static String join(List<String> values) {
		return TextUtils.join(",", values);
	}
}

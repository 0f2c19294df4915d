/*
 * Builds log tags by putting SLD. in front of a class's simple name, so LdsUtils logs as
 * SLD.LdsUtils.
 */
package com.galvaza.lovelydate.utils;

public class LogHelper {

	private static final String PREFIX = "SLD.";

	// Turn on/off Debugging here
	public static boolean DEBUG = false;

	public static final String getTag(Class<?> cls) {
		return PREFIX + cls.getSimpleName();
	}
}

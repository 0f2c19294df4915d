/*
 * Column names shared by user types; NAME_FILTER_SELECTION takes one LIKE pattern, and users sort
 * ascending by display name.
 */
package com.galvaza.lovelydate.data;

public interface UserInterface {

	public static final String DISPLAY_NAME = "displayName";

	public static final String PROFILE_ICON = "profileIcon";

	public static final String USER_ID = "userId";

	public static final String NAME_FILTER_SELECTION = DISPLAY_NAME + " like ?";

	public static final String ORDER_BY_NAME = DISPLAY_NAME;


}

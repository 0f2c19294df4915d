/*
 * Gender names stored in and parsed from the Friend gender column.
 */
package com.galvaza.lovelydate.data;

public enum Gender {Female, Male, Unknown}

/*
 * Upload state of local rows; each constant's ordinal is stored as the column value.
 */
package com.galvaza.lovelydate.sync;

public enum Upsync {
    None, Insert, Update, Delete
}

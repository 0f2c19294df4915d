/*
 * Declares an empty class with no fields or methods.
 */
package com.galvaza.lovelydate.widget;

public class InviteTabView {
}

package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): a typed view of a user. */
public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getUsername();

    String getBirthday();
}

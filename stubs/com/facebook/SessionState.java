package com.facebook;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): the states of a Session. */
public enum SessionState {
    /**
     * There is no OPENING state here, unlike the SDK, because a session goes from CREATED straight
     * to OPENED or CLOSED_LOGIN_FAILED.
     */
    CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}

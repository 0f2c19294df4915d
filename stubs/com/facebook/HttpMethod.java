package com.facebook;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): the methods of a Graph request. */
public enum HttpMethod {
    GET, POST, DELETE
}

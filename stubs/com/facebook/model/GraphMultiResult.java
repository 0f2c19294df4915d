package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): a list answer, under "data". */
public interface GraphMultiResult extends GraphObject {
    GraphObjectList<GraphObject> getData();
}

package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): the answer to a Graph request. */
public class Response {
    /**
     * Keeps no request or connection, unlike the SDK's Response, which gives both.
     */
    private final JSONObject mJson;
    private final FacebookRequestError mError;

    Response(JSONObject json, FacebookRequestError error) {
        mJson = json;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public GraphObject getGraphObject() {
        return getGraphObjectAs(GraphObject.class);
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        return mJson == null ? null : GraphObject.Factory.create(mJson, graphObjectClass);
    }

    @Override
    public String toString() {
        return "Response{" + (mError != null ? mError : mJson) + "}";
    }
}

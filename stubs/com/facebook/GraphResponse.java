package com.facebook;

import org.json.JSONObject;

/** STAND-IN for the Facebook SDK's answer to a Graph request: its JSON or its error. */
public class GraphResponse {
    private final JSONObject mJson;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        mJson = json;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

/* Stand-in for the Facebook SDK's GraphResponse: the answer's object, or an error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookException error;

    GraphResponse(JSONObject json, FacebookException error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() { return json; }
    public FacebookException getError() { return error; }
}

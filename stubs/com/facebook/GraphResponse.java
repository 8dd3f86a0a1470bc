// Stand-in for Facebook's Graph response: the answered object, or no object and an error text.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final String path;
    private final JSONObject json;
    private final String raw;

    GraphResponse(String path, JSONObject json, String raw) {
        this.path = path;
        this.json = json;
        this.raw = raw;
    }

    /** Null for an error response. */
    public JSONObject getJSONObject() {
        return json;
    }

    public String getRawResponse() {
        return raw;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + path + ": " + raw + "}";
    }
}

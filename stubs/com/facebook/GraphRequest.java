// Stand-in for Facebook's Graph API request: answers from the JSON file named by -Dstandin.facebook.graph.
package com.facebook;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file maps each path to its answer, for example
 * {"/me": {"id": "1", ...}, "/me/friends": {"data": [...]}, "/me/invitable_friends": {"data": [...]}}.
 * A "data" list drops the entries whose id is in "excluded_ids" (comma list, JSON array or ['a','b']), then
 * keeps the first "limit" entries; "fields" keeps only the named fields of each object. No token,
 * no file, or a path the file lacks gives an error response.
 */
public class GraphRequest {
    public static final String GRAPH_FILE_PROPERTY = "standin.facebook.graph";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public GraphResponse executeAndWait() {
        GraphResponse response;
        try {
            JSONObject json = answer();
            response = new GraphResponse(graphPath, json, json.toString());
        } catch (Exception e) {
            response = new GraphResponse(graphPath, null, "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}");
        }
        System.out.println("[Facebook] GET " + graphPath + " " + parameters + " -> " + response.getRawResponse());
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private JSONObject answer() throws Exception {
        if (accessToken == null) {
            throw new FacebookException("An active access token must be used");
        }
        String file = System.getProperty(GRAPH_FILE_PROPERTY);
        if (file == null) {
            throw new FacebookException("No Graph data: -D" + GRAPH_FILE_PROPERTY + " is not set");
        }
        JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        if (!all.has(graphPath)) {
            throw new FacebookException("Unknown path " + graphPath);
        }
        JSONObject answer = select(all.getJSONObject(graphPath));
        JSONArray data = answer.optJSONArray("data");
        if (data != null) {
            List<String> excluded = Arrays.asList(parameters.getString("excluded_ids", "").replaceAll("[\\[\\]\"'\\s]", "").split(","));
            int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(Integer.MAX_VALUE)));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < data.length() && kept.length() < limit; i++) {
                JSONObject entry = data.getJSONObject(i);
                if (!excluded.contains(entry.optString("id"))) {
                    kept.put(select(entry));
                }
            }
            answer.put("data", kept);
        }
        return answer;
    }

    /** A copy of the object with only the requested fields (all of them when none is requested). */
    private JSONObject select(JSONObject object) throws Exception {
        String fields = parameters.getString("fields");
        JSONObject copy = new JSONObject(object.toString());
        if (fields != null && !copy.has("data")) {
            List<String> wanted = Arrays.asList(fields.split(","));
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!wanted.contains(key)) {
                    copy.remove(key);
                }
            }
        }
        return copy;
    }
}

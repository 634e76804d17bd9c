/* Stand-in for the Facebook SDK's GraphRequest (the Graph server, not served): answers each request from the
 * JSON object a run or test gave for its path (setResponse; the path without leading/trailing '/' and without
 * the query, e.g. "me", "me/friends", "me/likes"). Where the request asks for fields (in the path's query or
 * its "fields" parameter), the answer, or each object of its "data" list, keeps only those and the id. An
 * unknown path or a request without a token gets an error.
 * executeAsync answers on the main thread. */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Map<String, String> responses = new HashMap<>();

    final AccessToken accessToken;
    private final String path, fields;
    private Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.path = graphPath.split("\\?")[0].replaceAll("^/+|/+$", "");
        this.fields = Uri.parse(graphPath).getQueryParameter("fields");
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, r ->
                callback.onCompleted(r.getJSONObject() == null ? null : r.getJSONObject().optJSONArray("data"), r));
    }

    /** The server's data for a path (null removes it). */
    public static void setResponse(String path, String json) {
        if (json == null)
            responses.remove(path);
        else
            responses.put(path, json);
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }
    public void setCallback(Callback callback) { this.callback = callback; }

    private static JSONObject select(JSONObject json, String fields) throws JSONException {
        JSONArray list = json.optJSONArray("data");
        if (list != null) {
            for (int i = 0; i < list.length(); i++)
                list.put(i, select(list.getJSONObject(i), fields));
            return json;
        }
        JSONObject selected = new JSONObject();
        for (String field : (fields + ",id").split(","))
            if (json.has(field))
                selected.put(field, json.get(field));
        return selected;
    }

    /**
     * Unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask, this returns nothing
     * and makes no network call; the answer is built at once, and only its delivery to the
     * callback goes through the main thread.
     */
    public void executeAsync() {
        GraphResponse response;
        String json = responses.get(path);
        if (accessToken == null || json == null) {
            response = new GraphResponse(this, null, new FacebookException("Unknown path or no token: " + path));
        } else {
            try {
                String asked = parameters != null && parameters.containsKey("fields") ? parameters.getString("fields") : fields;
                JSONObject object = new JSONObject(json);
                response = new GraphResponse(this, asked == null ? object : select(object, asked), null);
            } catch (JSONException e) {
                response = new GraphResponse(this, null, new FacebookException(e.getMessage()));
            }
        }
        final GraphResponse answer = response;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer));
    }
}

/* Stand-in for the Facebook SDK's GraphResponse: the answer's object, or an error. The request for another
 * page follows the answer's paging url ("paging": {"next": "https://graph.facebook.com/me/likes/2"}). */
package com.facebook;

import android.net.Uri;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection { NEXT, PREVIOUS }

    private final GraphRequest request;
    private final JSONObject json;
    private final FacebookException error;

    GraphResponse(GraphRequest request, JSONObject json, FacebookException error) {
        this.request = request;
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() { return json; }
    public FacebookException getError() { return error; }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = json == null ? null : json.optJSONObject("paging");
        String url = paging == null ? null : paging.optString(direction == PagingDirection.NEXT ? "next" : "previous", null);
        // Only the url's path is kept, so any query in the paging url is dropped, while the SDK
        // builds the paged request from the whole url.
        return url == null ? null : new GraphRequest(request.accessToken, Uri.parse(url).getPath(), null, HttpMethod.GET, null);
    }
}

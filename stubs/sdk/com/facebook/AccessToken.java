/* Stand-in for the Facebook SDK's AccessToken (a sign-in service, not served): the current token, kept in
 * memory; setting it tells every AccessTokenTracker made so far. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token, applicationId, userId;
    private final Set<String> permissions;

    public AccessToken(String token, String applicationId, String userId, Set<String> permissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        // Trackers are called at once, on the caller's thread and within this call, where the
        // Facebook SDK tells them through a local broadcast.
        if (old != token) {
            for (AccessTokenTracker t : new ArrayList<>(trackers))
                t.onCurrentAccessTokenChanged(old, token);
        }
    }

    public String getToken() { return token; }
    public String getApplicationId() { return applicationId; }
    public String getUserId() { return userId; }
    public Set<String> getPermissions() { return permissions; }
}

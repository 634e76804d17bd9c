/* Stand-in for the Facebook SDK's LoginManager (a sign-in service, not served). Login starts the stand-in
 * login screen (action LOGIN_ACTION, extra "permissions") for result with REQUEST_CODE; the screen's result
 * comes back through the app's onActivityResult to the CallbackManager:
 *   RESULT_OK: signed in as the extra "user_id" (default "1"): a new current token (random token string,
 *     the app's package name as application id) with the asked permissions, plus those that user already had;
 *   RESULT_OK with an extra "error": onError with that message; any other result: onCancel. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xFB;
    private static final LoginManager instance = new LoginManager();

    private Collection<String> asked = new ArrayList<>();
    private String applicationId;

    public static LoginManager getInstance() { return instance; }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                String userId = (data != null && data.hasExtra("user_id")) ? data.getStringExtra("user_id") : "1";
                Set<String> permissions = new HashSet<>(asked);
                AccessToken old = AccessToken.getCurrentAccessToken();
                if (old != null && old.getUserId().equals(userId))
                    permissions.addAll(old.getPermissions());
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), applicationId, userId, permissions);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked = new ArrayList<>(permissions);
        applicationId = activity.getPackageName();
        activity.startActivityForResult(new Intent(LOGIN_ACTION)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /**
     * Only the current token is cleared here; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

/* Stand-in for the Play Games sample's BaseGameActivity (a sign-in helper, not served): signs the player in
 * and out through the activity's GoogleApiClient and reports the outcome to onSignIn*. */
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

public abstract class BaseGameActivity extends Activity {
    // The player signed out: auto sign-in is skipped until an explicit sign-in
    private boolean signedOut = false;

    public abstract GoogleApiClient getClient();

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    public abstract void onSignInSkipped();

    public void signIn() {
        signedOut = false;
        getClient().connect();
        if (isSignedIn()) {
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }

    public void autoSignIn() {
        if (signedOut) {
            onSignInSkipped();
        } else {
            signIn();
        }
    }

    public void signOut() {
        signedOut = true;
        getClient().disconnect();
    }

    public void disconnect() {
        getClient().disconnect();
    }

    public boolean isSignedIn() {
        return getClient().isConnected();
    }

    // A new one-time server auth code, "" when not signed in
    public String refreshAuthCode() {
        return isSignedIn() ? "4/" + UUID.randomUUID().toString().replace("-", "") : "";
    }

    public String getPlayerId() {
        return isSignedIn() ? getClient().getAccount().name : null;
    }

    // The account's name before the '@'
    public String getPlayerDisplayName() {
        return isSignedIn() ? getClient().getAccount().name.split("@")[0] : null;
    }
}

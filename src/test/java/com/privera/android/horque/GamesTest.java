/*
 * Checks the Google Play Games bridge through engine messages. Sign-in uses a com.google account
 * added to the Robolectric AccountManager, and achievements and scores are read back from
 * b.unlocked and b.scores. Each games screen is started for result with its request code.
 * Delivering result code 10001 to a games screen signs the player out again.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.games.b;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

public class GamesTest extends HorqueTestBase {
    @Override
    protected void beforeStart() {
        // Cleared before the activity exists, because the tests compare these collections whole.
        b.unlocked.clear();
        b.scores.clear();
    }

    private void signIn() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
        // The signed-in line carries the account name, followed by the part of it before the at
        // sign.
        assertEquals(Arrays.asList("GoogleGameServicesSignedIn ann@example.com ann"), send("GOOGLE_GAME_SERVICES_SIGN_IN"));
    }

    @Test
    public void signInWithoutPlayerFails() {
        // With no account added, auto sign-in reports signed out.
        assertEquals(Arrays.asList("GoogleGameServicesSignedOut"), send("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN"));
        assertEquals(Arrays.asList("PostNativeResult false"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
    }

    @Test
    public void signInThenSignOut() {
        signIn();
        assertEquals(Arrays.asList("PostNativeResult true"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
        assertEquals(Collections.emptyList(), send("GOOGLE_GAME_SERVICES_SIGN_OUT"));
        assertEquals(Arrays.asList("PostNativeResult false"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
        // After signing out, auto sign-in is skipped
        assertEquals(Collections.emptyList(), send("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN"));
    }

    @Test
    public void refreshAuthCode() {
        // Before sign-in the auth code is empty text.
        assertEquals(Arrays.asList("PostNativeResult "), send("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE"));
        signIn();
        // After sign-in any non-blank code passes; its value is not checked.
        assertTrue(send("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE").get(0).matches("PostNativeResult \\S+"));
    }

    @Test
    public void achievementsAndScores() {
        // Sent before sign-in, so it is dropped and early never appears.
        send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "early", 1.0f);
        signIn();
        send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "half", 0.5f);
        send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "done", 1.0f);
        send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "low", 0.9f);
        send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "board", 12.9f);
        // Only progress 1.0 unlocks; half at 0.5 is absent.
        assertEquals(Collections.singleton("done"), b.unlocked);
        // Scores are kept as whole numbers, 12.9 becoming 12, and no entry appears for low at 0.9.
        assertEquals(Collections.singletonMap("board", 12), b.scores);
    }

    @Test
    public void screensNeedSignIn() {
        send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
        send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD", "board");
        // Without sign-in neither screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screensAndVideoCapture() {
        signIn();
        ShadowActivity sa = shadowOf(activity);
        send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
        // The screens use request code 666 and video capture uses 777.
        assertScreen(sa.getNextStartedActivityForResult(), "VIEW_ACHIEVEMENTS", 666);
        send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS");
        assertScreen(sa.getNextStartedActivityForResult(), "VIEW_LEADERBOARDS", 666);
        send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD", "board");
        ShadowActivity.IntentForResult board = sa.getNextStartedActivityForResult();
        assertScreen(board, "VIEW_LEADERBOARD_SCORES", 666);
        assertEquals("board", board.intent.getStringExtra("leaderboardId"));
        send("GOOGLE_GAME_SERVICES_START_VID_REC");
        assertScreen(sa.getNextStartedActivityForResult(), "SHOW_VIDEO_OVERLAY", 777);

        // The games UI asks for a reconnect
        sa.receiveResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), 10001, null);
        // The signed-out state shows at once after the result is delivered.
        assertEquals(Arrays.asList("PostNativeResult false"), send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"));
    }

    private static void assertScreen(ShadowActivity.IntentForResult started, String action, int requestCode) {
        assertEquals("com.google.android.gms.games." + action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
    }
}

/* Stand-in for Google Play games services' Games class, under the obfuscated names the app calls (not served):
 * b.c options, b.d the Api, b.b_3 the Scope, b.h achievements, b.k leaderboards, b.v video capture.
 * Unlocks and best scores are kept in `unlocked` and `scores` so a run can read them. */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class b {
    public static final Api d = new Api();
    public static final Scope b_3 = new Scope();

    // Kept by the service: unlocked achievement ids, best score per leaderboard id
    public static final Set<String> unlocked = new LinkedHashSet<String>();
    public static final Map<String, Integer> scores = new HashMap<String, Integer>();

    // Games options
    public static final class c {
        public static a b() {
            return new a();
        }

        public static final class a {
            public c a() {
                return new c();
            }
        }
    }

    // Achievements
    public static final class h {
        public static void a(GoogleApiClient client, String id) {
            unlocked.add(id);
        }

        public static Intent a(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    // Leaderboards
    public static final class k {
        public static void a(GoogleApiClient client, String id, int score) {
            Integer best = scores.get(id);
            if (best == null || score > best) {
                scores.put(id, score);
            }
        }

        public static Intent a(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public static Intent a(GoogleApiClient client, String id) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", id);
        }
    }

    // Video capture, supported from Lollipop on
    public static final class v {
        public static boolean b(GoogleApiClient client) {
            return Build.VERSION.SDK_INT >= 21;
        }

        public static Intent a(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_VIDEO_OVERLAY");
        }
    }
}

/*
 * Drives the Facebook bridge of HorqueActivity with engine messages and checks the record lines
 * each message adds, or the dialog or activity it opens. beforeStart logs out and sets the Graph
 * responses before the activity exists. logIn and loginScreen then answer the login activity that
 * FACEBOOK_LOGIN starts, and shown reads the parameters of the WebDialog on screen. The profile,
 * friends and likes tests set Graph responses by path before sending. The picture tests work on
 * files in the temporary folder and, for downloads, on a local HTTP server reached through the
 * proxy properties.
 */
package com.privera.android.horque;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.privera.host.Engine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

public class FacebookTest extends HorqueTestBase {
    // A 1x1 PNG
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * The two lines a successful login adds, in this order. In FACEBOOK_LOGGED_IN the first flag
     * is the logged-in state and the second is true only for a cancelled login, as
     * loginCancelledOrFailed shows.
     */
    private static final List<String> LOGGED_IN = asList("SendNativeMessage FACEBOOK_LOGGED_IN true false",
            "SendNativeMessage FACEBOOK_ABOUT_ME_UPDATED");

    /**
     * A new folder per test holds the profile picture files, so a cached picture never carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Override
    protected void beforeStart() {
        // Runs before the activity is built, so a token left by an earlier test can't make the
        // bridge start logged in.
        LoginManager.getInstance().logOut();
        // The profile every login fetches; tests that need another profile or an error replace it
        // before logging in. The birthday is read only by FACEBOOK_GET_USER_BDAY.
        GraphRequest.setResponse("me", "{id:'1',name:'Ann',email:'ann@example.com',gender:'female',"
                + "locale:'en_GB',timezone:'x',birthday:'01/02/2000'}");
    }

    /** Answers the stand-in login screen the last message opened. */
    private List<String> loginScreen(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        Intent login = shadow.getNextStartedActivity();
        // Fails here if the last message started anything other than the login action.
        assertEquals(LoginManager.LOGIN_ACTION, login.getAction());
        // Counting before the result is delivered keeps the message's own lines out of the
        // returned slice.
        int before = Engine.calls().size();
        shadow.receiveResult(login, resultCode, data);
        settle();
        return Engine.calls().subList(before, Engine.calls().size());
    }

    private void logIn() {
        // FACEBOOK_LOGIN adds no lines itself; everything arrives once the login screen returns.
        assertEquals(asList(), send("FACEBOOK_LOGIN"));
        assertEquals(LOGGED_IN, loginScreen(Activity.RESULT_OK, null));
    }

    /** A query parameter of the WebDialog on screen ("action" for its action). */
    private String shown(String name) {
        // Only the newest dialog is read, so each check must come after the message that opened
        // the dialog it means.
        Uri url = ((WebDialog) ShadowDialog.getLatestDialog()).getUrl();
        // The action is the URL's last path segment, such as share or apprequests below; any other
        // name is a query parameter, null when absent.
        return name.equals("action") ? url.getLastPathSegment() : url.getQueryParameter(name);
    }

    @Test
    public void loginOauthAndRevoke() {
        assertEquals(asList("PostNativeResult false"), send("FACEBOOK_IS_LOGGED_IN"));
        logIn();
        assertEquals(asList("PostNativeResult true"), send("FACEBOOK_IS_LOGGED_IN"));
        // The posted token is the SDK's current access token, read back here to compare.
        assertEquals(asList("PostNativeResult " + AccessToken.getCurrentAccessToken().getToken()), send("FACEBOOK_GET_OAUTH"));
        assertEquals(asList(), send("FACEBOOK_REVOKE_OAUTH"));
        assertEquals(asList("PostNativeResult false"), send("FACEBOOK_IS_LOGGED_IN"));
        // After revoking, the token text is empty rather than missing: the line ends right after
        // the space.
        assertEquals(asList("PostNativeResult "), send("FACEBOOK_GET_OAUTH"));
    }

    @Test
    public void loginCancelledOrFailed() {
        send("FACEBOOK_LOGIN");
        // A cancelled result reports not logged in, with the cancel flag set.
        assertEquals(asList("SendNativeMessage FACEBOOK_LOGGED_IN false true"), loginScreen(Activity.RESULT_CANCELED, null));
        send("FACEBOOK_LOGIN");
        // An OK result carrying an error extra counts as a failure: both flags are false and the
        // state stays logged out.
        assertEquals(asList("SendNativeMessage FACEBOOK_LOGGED_IN false false"),
                loginScreen(Activity.RESULT_OK, new Intent().putExtra("error", "denied")));
        assertEquals(asList("PostNativeResult false"), send("FACEBOOK_IS_LOGGED_IN"));
    }

    @Test
    public void profileFields() {
        logIn();
        // Graph data joins id, name, email, gender, locale and timezone with NUL characters, so
        // the id comes first and the birthday is left out.
        assertEquals(asList("PostNativeResult " + String.join("\0", "1", "Ann", "ann@example.com", "female", "en_GB", "x")),
                send("FACEBOOK_GET_GRAPH_DATA"));
        String[][] fields = {{"NAME", "Ann"}, {"ID", "1"}, {"EMAIL", "ann@example.com"}, {"GENDER", "female"},
                {"LOCALE", "en_GB"}, {"TZONE", "x"}, {"BDAY", "01/02/2000"}};
        // Each field message posts its value alone, e.g. FACEBOOK_GET_USER_TZONE posts x.
        for (String[] f : fields)
            assertEquals(asList("PostNativeResult " + f[1]), send("FACEBOOK_GET_USER_" + f[0]));
    }

    @Test
    public void profileWithoutEmailKeepsTheOtherFields() {
        GraphRequest.setResponse("me", "{id:'1',name:'Ann',gender:'female',locale:'en_GB',timezone:'x'}");
        logIn();
        // The missing email keeps its third slot as an empty string, giving two NULs in a row
        // after the name, so the later fields keep their positions.
        assertEquals(asList("PostNativeResult " + String.join("\0", "1", "Ann", "", "female", "en_GB", "x")),
                send("FACEBOOK_GET_GRAPH_DATA"));
    }

    @Test
    public void profileServerErrorLeavesFieldsEmpty() {
        GraphRequest.setResponse("me", null);
        send("FACEBOOK_LOGIN");
        // With no profile response the login still succeeds, but FACEBOOK_SERVER_ERROR takes the
        // place of FACEBOOK_ABOUT_ME_UPDATED.
        assertEquals(asList("SendNativeMessage FACEBOOK_LOGGED_IN true false", "SendNativeMessage FACEBOOK_SERVER_ERROR"),
                loginScreen(Activity.RESULT_OK, null));
        // Fields stay empty strings rather than missing, so the line ends after the space.
        assertEquals(asList("PostNativeResult "), send("FACEBOOK_GET_USER_NAME"));
    }

    @Test
    public void loadSocialFriends() {
        GraphRequest.setResponse("me/friends", "{data:[{id:'7',name:'Bo',devices:[{os:'Web'},{os:'Android'}]},"
                + "{id:'8',name:'Cy'},{name:'NoId'}]}");
        // Before login the request adds no line at all.
        assertEquals(asList(), send("FACEBOOK_LOAD_SOCIAL_FRIENDS"));
        logIn();
        // Each friend with an id becomes its id, its name and 1 or 0 for whether any device lists
        // os Android. Each item is followed by a backslash and 0 written out as two characters,
        // not a NUL: 7, Bo, 1 then 8, Cy, 0. The entry without an id is skipped.
        assertEquals(asList("SendNativeMessage FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE 7\\0Bo\\01\\08\\0Cy\\00\\0"),
                send("FACEBOOK_LOAD_SOCIAL_FRIENDS"));
    }

    @Test
    public void likesAreFetchedThenCached() {
        logIn();
        // The first page points to a second one through paging.next; the response for that page is
        // registered under its path, me/likes/2.
        GraphRequest.setResponse("me/likes", "{data:[{id:'p0'}],paging:{next:'https://graph.facebook.com/me/likes/2'}}");
        GraphRequest.setResponse("me/likes/2", "{data:[{id:'p1'}]}");
        // An id not yet known posts Unknown at once; the pages are then read and
        // FACEBOOK_LIKES_UPDATED gives the answer. p1 is only on the second page, so Liked proves
        // the paging was followed.
        assertEquals(asList("PostNativeResult Unknown", "SendNativeMessage FACEBOOK_LIKES_UPDATED p1 Liked"),
                send("FACEBOOK_IS_ID_LIKED", "p1", false));
        // p9 is on neither page, so it ends Unliked, again after an immediate Unknown.
        assertEquals(asList("PostNativeResult Unknown", "SendNativeMessage FACEBOOK_LIKES_UPDATED p9 Unliked"),
                send("FACEBOOK_IS_ID_LIKED", "p9", false));
        // p1 is now answered Liked from the cache, with no further update line.
        assertEquals(asList("PostNativeResult Liked"), send("FACEBOOK_IS_ID_LIKED", "p1", false));
        // Opening a page forgets the likes
        send("FACEBOOK_VISIT_PAGE", "p1");
        ShadowDialog.getLatestDialog().dismiss();
        settle();
        // Only the first line is checked, because the lines that follow come from fetching the
        // likes again.
        assertEquals("PostNativeResult Unknown", send("FACEBOOK_IS_ID_LIKED", "p1", false).get(0));
    }

    @Test
    public void pagesOpenInAppWithoutFacebookApp() {
        // Page ids become the Facebook page address with the id as its path, while
        // FACEBOOK_LIKE_PAGE_WITH_URL loads its URL unchanged.
        String[][] pages = {{"FACEBOOK_LIKE_PAGE", "p1", "https://www.facebook.com/p1"},
                {"FACEBOOK_LIKE_PAGE_WITH_URL", "https://example.com/p2", "https://example.com/p2"},
                {"FACEBOOK_VISIT_PAGE", "p3", "https://www.facebook.com/p3"}};
        for (String[] page : pages) {
            assertEquals(asList(), send(page[0], page[1]));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The WebView is the first child of the dialog's content view, and its last loaded URL
            // must be the one the message named.
            WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(page[2], shadowOf(web).getLastLoadedUrl());
            dialog.dismiss();
            // Settling after the dismissal delivers the closed notice, which must be the newest
            // engine line.
            settle();
            assertEquals("SendNativeMessage IN_APP_WEB_CLOSED FacebookWebViewClosed true",
                    Engine.calls().get(Engine.calls().size() - 1));
        }
    }

    @Test
    public void share() {
        // The arguments are a link, then T, C, a description and a message; T and C appear in none
        // of the checked parameters.
        assertEquals(asList(), send("FACEBOOK_SHARE", "https://example.com/g", "T", "C", "Desc", "Msg"));
        // The dialog's title comes from the fifth argument and its description from the fourth.
        assertEquals(asList("share", "https://example.com/g", "Msg", "Desc"),
                asList(shown("action"), shown("href"), shown("title"), shown("description")));
    }

    @Test
    public void friendRequests() {
        // Nobody is logged in: the dialog names the configured app
        assertEquals(asList(), send("FACEBOOK_SEND_FRIEND_REQUEST", "Join", "lvl5", 3, "a", "b", "a"));
        // The arguments are message, data, a count and the ids. The repeated a is dropped and
        // order is kept, so the three ids give to=a,b.
        assertEquals(asList("apprequests", ProviderConfig.facebookAppId, "Join", "a,b", "lvl5"),
                asList(shown("action"), shown("app_id"), shown("message"), shown("to"), shown("data")));
        // Populating opens a new dialog: the two ids d, d collapse into suggestions=d, and neither
        // to nor data is set.
        send("FACEBOOK_POPULATE_FRIEND_REQUEST", "Hi", 2, "d", "d");
        assertEquals(asList("Hi", "d", null, null), asList(shown("message"), shown("suggestions"), shown("to"), shown("data")));
        // An empty data argument leaves the data parameter out instead of sending it empty.
        send("FACEBOOK_SEND_FRIEND_REQUEST", "Go", "", 1, "c");
        assertNull(shown("data"));
    }

    @Test
    public void inviteFriends() {
        assertEquals(asList(), send("FACEBOOK_INVITE_FRIENDS", "Title", "Come"));
        // Invites use the same apprequests dialog, limited by the app_non_users filter.
        assertEquals(asList("apprequests", "Title", "Come", "app_non_users"),
                asList(shown("action"), shown("title"), shown("message"), shown("filters")));
    }

    @Test
    public void requestReadPermissionsCallsBack() {
        logIn();
        // user_likes is not among the permissions the plain login grants.
        assertEquals(asList("PostNativeResult false"), send("FACEBOOK_HAS_PERMISSION", "user_likes"));
        assertEquals(asList(), send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_likes", "onLikes"));
        // The waiting callback is named first, before the login lines that the new token brings.
        assertEquals(asList("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK onLikes",
                "SendNativeMessage FACEBOOK_LOGGED_IN true false", "SendNativeMessage FACEBOOK_ABOUT_ME_UPDATED"),
                loginScreen(Activity.RESULT_OK, null));
        assertEquals(asList("PostNativeResult true"), send("FACEBOOK_HAS_PERMISSION", "user_likes"));
        // email stays granted after the extra request.
        assertEquals(asList("PostNativeResult true"), send("FACEBOOK_HAS_PERMISSION", "email"));
    }

    @Test
    public void grantedPermissionNeedsNoLoginAndCallsBackOnNextChange() {
        logIn();
        // email is already granted, so no login activity starts and nothing is reported yet.
        assertEquals(asList(), send("FACEBOOK_REQUEST_READ_PERMISSIONS", "email", "cb"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The callback waits for the next token change; revoking is such a change, so the callback
        // is reported there.
        assertEquals(asList("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK cb"), send("FACEBOOK_REVOKE_OAUTH"));
    }

    @Test
    public void destroyedActivityStopsTrackingTokens() {
        logIn();
        send("FACEBOOK_REQUEST_READ_PERMISSIONS", "email", "cb");
        // After destroy, a logout must add no engine lines.
        controller.pause().stop().destroy();
        int before = Engine.calls().size();
        LoginManager.getInstance().logOut();
        assertEquals(before, Engine.calls().size());
        // The next activity's bridge reports the waiting callback
        startApp();
        // startApp resets the engine record and logs out again, yet cb is still waiting and is the
        // first line the new login brings.
        send("FACEBOOK_LOGIN");
        assertEquals("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK cb", loginScreen(Activity.RESULT_OK, null).get(0));
    }

    @Test
    public void freshCachedProfilePicture() throws Exception {
        // The file name is profilePic plus the id, inside the folder passed as the second
        // argument.
        File file = new File(tmp.getRoot(), "profilePic42.png");
        Files.write(file.toPath(), PNG);
        // A freshly written file is reported as a success with its path and the passed tag r.
        assertEquals(asList("SendNativeMessage DOWNLOAD_IMAGE_FINISHED true " + file + " r"),
                send("FACEBOOK_GET_PROFILE_PICTURE", "42", tmp.getRoot().getPath(), "r"));
    }

    @Test
    public void staleProfilePictureIsDownloaded() throws Exception {
        // A local server plays graph.facebook.com, reached as the HTTP proxy
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Through a proxy the request line carries the absolute URL, so only the square picture
        // for id 42 matches. Anything else gets 404, and the length -1 means no body.
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().toString().equals("http://graph.facebook.com/42/picture?type=square");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? PNG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known)
                    out.write(PNG);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 let the system choose a free port; it is read back here so that requests go to
        // this server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            File file = new File(tmp.getRoot(), "profilePic42.png"), missing = new File(tmp.getRoot(), "profilePic43.png");
            // A one-byte file dated two days back, 2 × 86,400,000 ms, is old enough to be fetched
            // again.
            Files.write(file.toPath(), new byte[1]);
            file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals(asList("SendNativeMessage DOWNLOAD_IMAGE_FINISHED true " + file + " r"),
                    send("FACEBOOK_GET_PROFILE_PICTURE", "42", tmp.getRoot().getPath(), "r"));
            // The download replaced the cached byte with the server's PNG.
            assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
            // For id 43 the server answers 404, so a failure is reported with the path and tag s,
            // and no file is left behind.
            assertEquals(asList("SendNativeMessage DOWNLOAD_IMAGE_FINISHED false " + missing + " s"),
                    send("FACEBOOK_GET_PROFILE_PICTURE", "43", tmp.getRoot().getPath(), "s"));
            assertFalse(missing.exists());
        } finally {
            // The proxy properties apply to the whole JVM, so they are cleared even after a
            // failure to keep later tests off this server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void notificationDataAndAttributionIdAreEmpty() {
        // Both messages post empty text.
        assertEquals(asList("PostNativeResult "), send("FACEBOOK_GET_NOTIFICATION_DATA"));
        assertEquals(asList("PostNativeResult "), send("FACEBOOK_GET_ATTRIBUTION_ID"));
    }
}

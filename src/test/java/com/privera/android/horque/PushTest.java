/*
 * Tests how GcmReceiver turns a GCM receive intent into a notification, depending on the
 * activity's lifecycle state. push builds a RECEIVE intent with the text under the given key
 * ("message" or "text"), a DeepLink extra and an optional message_type. It hands the intent
 * straight to a new GcmReceiver and returns every notification held by Robolectric's
 * NotificationManager shadow. assertShown requires exactly one notification with the configured
 * title, the pushed text as both text and big text, and a tap that opens HorqueActivity with the
 * deep link.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privera.host.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class PushTest extends HorqueTestBase {
    private List<Notification> push(String key, String text, String type) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, text).putExtra("DeepLink", "horque://shop");
        if (type != null) {
            intent.putExtra("message_type", type);
        }
        // onReceive is called directly with the application context, so the test doesn't depend on
        // broadcast delivery or receiver registration.
        new GcmReceiver().onReceive(activity.getApplication(), intent);
        return shadowOf((NotificationManager) activity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertShown(List<Notification> shown, String text) {
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(ProviderConfig.notificationTitle, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // EXTRA_BIG_TEXT is null when the notification has no big-text style, so this line would
        // then fail the test with a NullPointerException rather than an assertion.
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is taken so the check holds whether the PendingIntent holds one
        // intent or a back stack, whose last entry is the activity that opens.
        Intent open = opens[opens.length - 1];
        assertEquals(HorqueActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("horque://shop", open.getStringExtra("DeepLink"));
    }

    @Test
    public void gcmRegistrationAtStart() throws Exception {
        // The fresh registration's id must equal the one NativeBindings.gcmRegId already holds,
        // which proves the app registered during start-up and kept the id.
        String id = GoogleCloudMessaging.getInstance(activity).register(ProviderConfig.gcmSenderId);
        assertEquals(id, NativeBindings.gcmRegId);
    }

    @Test
    public void pushWhilePausedShowsNotification() {
        controller.pause();
        assertShown(push("message", "Your energy is full", null), "Your energy is full");
    }

    @Test
    public void textOnlyPushWithNoActivityShowsNotification() {
        controller.pause().stop().destroy();
        List<Notification> shown = push("text", "Come back!", null);
        // The activity is rebuilt only after the push, so the push is handled with no activity at
        // all; the notifications were read before the rebuild.
        controller = Robolectric.buildActivity(HorqueActivity.class).setup();
        assertShown(shown, "Come back!");
    }

    @Test
    public void pushInForegroundShowsNone() {
        assertTrue(push("message", "Hi", null).isEmpty());
    }

    @Test
    public void sendErrorAndDeletedLogOnly() {
        int before = Engine.calls().size();
        assertTrue(push("message", "Hi", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).isEmpty());
        assertTrue(push("message", "Hi", GoogleCloudMessaging.MESSAGE_TYPE_DELETED).isEmpty());
        // An unchanged count means neither message type forwarded anything to the engine; only the
        // log lines under the tag Horque show that they arrived.
        assertEquals(before, Engine.calls().size());
        String logs = ShadowLog.getLogsForTag("Horque").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(logs.contains("Send error") && logs.contains("Deleted messages"));
    }
}

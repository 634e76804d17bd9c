/*
 * Checks start-up and the path from sendMessage into the engine. Robolectric's normal start must
 * give the HorqueApplication and set HorqueActivity's static instance. KOCHAVA_GET_DEVICE_ID must
 * answer with one PostNativeResult line, and a delayed message must wait on the main looper's
 * clock. Messages sent after the activity is destroyed must be dropped. Counts of Engine.calls()
 * are taken before acting, so calls made earlier don't matter.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privera.host.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class StartTest extends HorqueTestBase {
    @Test
    public void startsAsAndroidDoesAndAnswersTheEngine() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HorqueApplication);
        assertTrue(HorqueActivity.getInstance() == activity);

        List<String> calls = send("KOCHAVA_GET_DEVICE_ID");
        assertEquals(1, calls.size());
        // \S+ accepts any single non-blank token as the device id, whatever its value.
        assertTrue(calls.get(0).matches("PostNativeResult \\S+"));
    }

    @Test
    public void delayedMessagesArriveWhenTheirTimeComes() {
        int before = Engine.calls().size();
        activity.sendDelayedMessage("KOCHAVA_GET_DEVICE_ID", 1000);
        settle();
        assertEquals(before, Engine.calls().size());
        // Moving the main looper's clock on by one second reaches the 1000 ms delay, so exactly
        // one call arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(before + 1, Engine.calls().size());
    }

    @Test
    public void messagesAreDroppedWhileNoActivityRuns() {
        controller.pause().stop().destroy();
        assertNull(HorqueActivity.getInstance());
        int before = Engine.calls().size();
        HorqueActivity.sendMessage("KOCHAVA_GET_DEVICE_ID");
        settle();
        assertEquals(before, Engine.calls().size());
    }
}

package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privera.host.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class StartTest extends HorqueTestBase {
    @Test
    public void startsAsAndroidDoesAndAnswersTheEngine() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HorqueApplication);
        assertTrue(HorqueActivity.getInstance() == activity);

        List<String> calls = send("KOCHAVA_GET_DEVICE_ID");
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).matches("PostNativeResult \\S+"));
    }

    @Test
    public void unknownMessagesAreTakenByNoHandler() {
        assertEquals(0, send("NO_SUCH_MESSAGE", 1, 2.5f, true, "x").size());
    }

    @Test
    public void messagesAreDroppedWhileNoActivityRuns() {
        controller.pause().stop().destroy();
        controller = org.robolectric.Robolectric.buildActivity(HorqueActivity.class).setup();
        controller.pause().stop().destroy();
        assertEquals(null, HorqueActivity.getInstance());
        HorqueActivity.sendMessage("KOCHAVA_GET_DEVICE_ID");
        settle();
        assertFalse(Engine.calls().toString().contains("PostNativeResult"));
        controller = org.robolectric.Robolectric.buildActivity(HorqueActivity.class).setup();
    }
}

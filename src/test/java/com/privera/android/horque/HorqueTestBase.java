/*
 * Base for the bridge tests. Each test gets a freshly reset Engine record and a HorqueActivity
 * brought up through create, start and resume. After the test the activity is destroyed, unless
 * the test already did so.
 */
package com.privera.android.horque;

import com.privera.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Starts the app as Android does, sends engine messages and reads what reached the engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class HorqueTestBase {
    protected ActivityController<HorqueActivity> controller;
    protected HorqueActivity activity;

    /**
     * Hook for subclasses to set state before the activity is created.
     */
    protected void beforeStart() {
    }

    @Before
    public void startApp() {
        Engine.reset();
        beforeStart();
        controller = Robolectric.buildActivity(HorqueActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void stopApp() {
        // Some tests destroy the activity themselves; this check keeps it from being destroyed
        // twice.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected void settle() {
        Engine.settle();
    }

    /** The record lines that this message added. */
    protected List<String> send(String what, Object... args) {
        int before = Engine.calls().size();
        HorqueActivity.sendMessage(what, args);
        // Settling before the slice is taken includes lines that arrive after the message is
        // handled.
        settle();
        List<String> calls = Engine.calls();
        return calls.subList(before, calls.size());
    }
}

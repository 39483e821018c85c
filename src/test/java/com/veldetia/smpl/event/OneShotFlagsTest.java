/*
 * Checks that a flag set with setFlag is reported by consumeFlag just once: false before it is
 * set, true right after, then false again because consuming clears it.
 */
package com.veldetia.smpl.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneShotFlagsTest {

    @Test
    public void flagIsConsumedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(OneShotFlags.consumeFlag(app, "flag"));
        OneShotFlags.setFlag(app, "flag");
        assertTrue(OneShotFlags.consumeFlag(app, "flag"));
        assertFalse(OneShotFlags.consumeFlag(app, "flag"));
    }
}

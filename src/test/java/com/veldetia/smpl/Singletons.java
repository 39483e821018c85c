package com.veldetia.smpl;

import java.lang.reflect.Field;

/**
 * Drops the process-wide instances, so each Robolectric test starts with its own application.
 */
public final class Singletons {

    public static void reset(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}

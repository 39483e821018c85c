/*
 * Sends events through the default EventBus instance and defines a key/value string pair that
 * SmplEventListener receives from that bus.
 */
package com.veldetia.smpl.interaction;

import org.greenrobot.eventbus.EventBus;

public final class EventPoster {

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static final class StringPair {
        public final String key;
        public final String value;

        public StringPair(String k, String v) {
            key = k;
            value = v;
        }
    }
}

/*
 * Event carrying one of four subscription states: active, expiring, fallback or expired.
 */
package com.veldetia.smpl.event;

public final class SubscriptionEvent extends BaseEvent
{
    public SubscriptionEvent(Enum state)
    {
        super(state);
    }

    public enum SubscriptionState
    {
        ACTIVE,
        EXPIRING,
        FALLBACK,
        EXPIRED
    }
}

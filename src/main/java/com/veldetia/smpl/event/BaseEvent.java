/*
 * Base of the event classes: each event stores one enum constant in type for subscribers to switch
 * on.
 */
package com.veldetia.smpl.event;

public abstract class BaseEvent
{
    public Enum type;

    BaseEvent(Enum type)
    {
        this.type = type;
    }
}

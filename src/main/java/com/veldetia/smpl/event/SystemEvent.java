/*
 * Event whose only constructor is protected and passes a null type, so its instances carry no
 * SystemEventType; the enum lists network and reset states.
 */
package com.veldetia.smpl.event;

public final class SystemEvent extends BaseEvent
{
    protected SystemEvent()
    {
        super(null);
    }

    public enum SystemEventType
    {
        NET_ON,
        NET_OFF,
        RESET_PURCHASES,
        RESET_SOFT,
        RESET_SOFT_SUCCESS,
        RESET_HARD,
        RESET_HARD_SUCCESS,
        RESET_UNSUCCESS
    }
}

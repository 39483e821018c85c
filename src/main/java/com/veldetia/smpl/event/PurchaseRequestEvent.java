/*
 * Event telling where a purchase was requested; UserBehaviour uses the drawer and app sources to
 * note whether the next buy came from the drawer.
 */
package com.veldetia.smpl.event;

public final class PurchaseRequestEvent extends BaseEvent
{
    public PurchaseRequestEvent(Enum source)
    {
        super(source);
    }

    public enum PurchaseSource
    {
        PURCHASE_REQUEST_FROM_DRAWER,
        PURCHASE_REQUEST_FROM_APP,
        PURCHASE_REQUEST_FROM_WEARABLE
    }
}

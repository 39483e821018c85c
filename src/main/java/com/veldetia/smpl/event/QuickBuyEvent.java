/*
 * Event for quick buy interactions; UserBehaviour counts QUICK_BUY_DISMISSED and resets that count
 * on TOP_UP_FAB_CLICK_ON_DRAWER.
 */
package com.veldetia.smpl.event;

public final class QuickBuyEvent extends BaseEvent
{
    public QuickBuyEvent(QuickBuyAction action)
    {
        super(action);
    }

    public enum QuickBuyAction
    {
        DRAWER_PURCHASE,
        APP_PURCHASE,
        QUICK_BUY_DISMISSED,
        TOP_UP_FAB_CLICK_ON_DRAWER
    }
}

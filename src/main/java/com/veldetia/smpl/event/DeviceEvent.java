/*
 * Event reporting a device state change, such as screen, radio, Wi-Fi, power, connectivity, SIM or
 * locale, along with states for app usage access and drawing over other apps; the constructor
 * takes only a DeviceEventType.
 */
package com.veldetia.smpl.event;

public final class DeviceEvent extends BaseEvent
{
    public DeviceEvent(DeviceEventType type)
    {
        super(type);
    }

    public enum DeviceEventType
    {
        SCREEN_ON,
        SCREEN_OFF,
        SCREEN_UNLOCK,
        DATA_INOUT,
        RADIO_UP,
        RADIO_DOWN,
        WIFI_CONNECTED,
        WIFI_DISCONNECTED,
        BOOT,
        POWER_PLUGGED,
        CONNECTIVITY_CHANGED,
        SIM_CHANGED,
        LOCALE_CHANGED,
        SHOOT_ON_SIGHT,
        APP_USAGE_ENABLED,
        APP_USAGE_DISABLED,
        APP_USAGE_NEVER,
        APP_USAGE_NOSETTINGS,
        DRAW_OVER_OTHER_APPS_ENABLED,
        DRAW_OVER_OTHER_APPS_DISABLED,
        DRAW_OVER_OTHER_APPS_NEVER,
        DRAW_OVER_OTHER_APPS_NOSETTINGS
    }
}

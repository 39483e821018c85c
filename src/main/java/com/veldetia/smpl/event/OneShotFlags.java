/*
 * Boolean flags kept in PrefsStorage that are raised once and read once.
 */
package com.veldetia.smpl.event;

import android.content.Context;

import com.veldetia.smpl.storage.PrefsStorage;

public final class OneShotFlags
{
    public static void setFlag(Context context, String flag)
    {
        PrefsStorage.getInstance(context).putValue(PrefsStorage.ValueType.BOOLEAN, flag, true);
    }

    /**
     * Returns the stored value and clears it when true, so after setFlag the first call returns
     * true and later calls return false until the flag is set again.
     */
    public static boolean consumeFlag(Context context, String flag)
    {
        boolean value = (Boolean) PrefsStorage.getInstance(context).getValue(PrefsStorage.ValueType.BOOLEAN, flag);

        if (value)
        {
            PrefsStorage.getInstance(context).putValue(PrefsStorage.ValueType.BOOLEAN, flag, false);
        }

        return value;
    }
}

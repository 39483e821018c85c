package com.veldetia.smpl.config;

import android.content.Context;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.PropertyItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Boolean switches: the app's bool resource, unless the server's client properties hold a
 * property of the same name, whose enabled flag then wins. The properties are kept in the
 * database, so they survive a restart.
 */
public final class ConfigProvider {

    private static volatile ConfigProvider instance;

    private final Context context;
    private final Map<String, Boolean> properties = new HashMap<>();

    public static ConfigProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigProvider.class) {
                if (instance == null) {
                    instance = new ConfigProvider(context);
                }
            }
        }
        return instance;
    }

    private ConfigProvider(Context context) {
        this.context = context.getApplicationContext();
        loadProperties();
    }

    /**
     * Stores the properties (only when their hash changed, see
     * DatabaseHelper.saveClientProperties) and takes the stored ones as the switches.
     */
    public synchronized void saveClientProperties(ClientProperties clientProperties) {
        DatabaseHelper.getInstance(context).saveClientProperties(clientProperties);
        loadProperties();
    }

    public synchronized boolean getBoolean(int resId) {
        final Boolean value = properties.get(context.getResources().getResourceEntryName(resId));
        return value != null ? value : context.getResources().getBoolean(resId);
    }

    private synchronized void loadProperties() {
        properties.clear();
        for (PropertyItem property : DatabaseHelper.getInstance(context).getClientProperties()) {
            properties.put(property.getName(), property.isEnabled());
        }
    }
}

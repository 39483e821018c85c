package com.veldetia.smpl.config;

import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ConfigItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the app's config resources; an enabled config item sent by the server under the same
 * resource name overrides the resource value. The items are kept in the database, so they
 * survive a restart.
 */
public final class ConfigReader {

    /**
     * The kind of resource read, named as the resource types are, which is also how the server
     * names an item's type.
     */
    public enum ResourceType {
        integer, bool, string, string_array
    }

    private static volatile ConfigReader instance;

    private final Context context;
    private final Map<String, ConfigItem> overrides = new HashMap<>();

    public static ConfigReader getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigReader.class) {
                if (instance == null) {
                    instance = new ConfigReader(context);
                }
            }
        }
        return instance;
    }

    private ConfigReader(Context context) {
        this.context = context.getApplicationContext();
        loadOverrides();
    }

    /**
     * Stores the server config (only a newer version is written, see DatabaseHelper.saveConfig)
     * and takes the stored items as the overrides.
     */
    public synchronized void saveConfig(ClientConfig config) {
        DatabaseHelper.getInstance(context).saveConfig(config);
        loadOverrides();
    }

    /**
     * @return an Integer, Boolean, String or String[] as the type says; a server value that does
     * not parse as that type leaves the resource value in force.
     */
    public synchronized Object getValue(int resId, ResourceType type) {
        final Resources resources = context.getResources();
        final ConfigItem item = overrides.get(resources.getResourceEntryName(resId));
        if (item != null && item.getValue() != null) {
            try {
                switch (type) {
                    case integer:
                        return Integer.parseInt(item.getValue().trim());
                    case bool:
                        return Boolean.parseBoolean(item.getValue().trim());
                    case string_array:
                        return item.getValue().split("\\s*,\\s*");
                    default:
                        return item.getValue();
                }
            } catch (NumberFormatException e) {
                // keep the resource value
            }
        }
        switch (type) {
            case integer:
                return resources.getInteger(resId);
            case bool:
                return resources.getBoolean(resId);
            case string_array:
                return resources.getStringArray(resId);
            default:
                return resources.getString(resId);
        }
    }

    /**
     * True when the string, as the server or the resources give it, is not empty.
     */
    public boolean isAvailable(int resId) {
        return !((String) getValue(resId, ResourceType.string)).trim().isEmpty();
    }

    private synchronized void loadOverrides() {
        overrides.clear();
        for (ConfigItem item : DatabaseHelper.getInstance(context).getConfigs()) {
            if (item.getEnabled() && item.getName() != null) {
                overrides.put(item.getName(), item);
            }
        }
    }
}

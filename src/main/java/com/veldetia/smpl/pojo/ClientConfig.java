package com.veldetia.smpl.pojo;

import java.util.List;

/**
 * Versioned values from the server that override the app's config resources by name.
 */
public class ClientConfig {
    private int version;
    private List<ConfigItem> configs;


    public int getVersion() {
        return version;
    }


    public List<ConfigItem> getConfigs() {
        return configs;
    }
}

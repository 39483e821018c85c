package com.veldetia.smpl.pojo;

import java.util.List;

/**
 * Server switches for the client; the hash tells whether they changed since the last sync.
 */
public class ClientProperties {
    private String hash;
    private List<PropertyItem> properties;


    public String getHash() {
        return hash;
    }


    public List<PropertyItem> getProperties() {
        return properties;
    }
}

package com.veldetia.smpl.pojo;

/**
 * One server switch: name is the bool resource name it overrides.
 */
public class PropertyItem {
    private String name;
    private boolean enabled;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

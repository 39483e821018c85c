package com.veldetia.smpl.pojo;

/**
 * One server config value: name is the resource name it overrides, type its resource type
 * (as ConfigReader.ResourceType names it), value its text; a disabled item overrides nothing.
 */
public class ConfigItem {
    private String name;
    private String value;
    private String type;
    private boolean enabled;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public boolean getEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

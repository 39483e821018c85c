package com.veldetia.smpl.pojo;

import java.util.List;
import java.util.Map;

/**
 * One named availability rule of a packet; only the value field of the item's kind is set.
 */
public class AvailabilityItem {
    private String name;
    private boolean boolValue;
    private String stringValue;
    private List<String> strListValue;
    private List<Integer> intListValue;
    private Map<String, String> mapValue;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public boolean getBoolValue() {
        return boolValue;
    }


    public void setBoolValue(boolean boolValue) {
        this.boolValue = boolValue;
    }


    public String getStringValue() {
        return stringValue;
    }


    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }


    public List<String> getStrListValue() {
        return strListValue;
    }


    public void setStrListValue(List<String> strListValue) {
        this.strListValue = strListValue;
    }


    public List<Integer> getIntListValue() {
        return intListValue;
    }


    public void setIntListValue(List<Integer> intListValue) {
        this.intListValue = intListValue;
    }


    public Map<String, String> getMapValue() {
        return mapValue;
    }


    public void setMapValue(Map<String, String> mapValue) {
        this.mapValue = mapValue;
    }
}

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


    public boolean getBoolValue() {
        return boolValue;
    }


    public String getStringValue() {
        return stringValue;
    }


    public List<String> getStrListValue() {
        return strListValue;
    }


    public List<Integer> getIntListValue() {
        return intListValue;
    }


    public Map<String, String> getMapValue() {
        return mapValue;
    }
}

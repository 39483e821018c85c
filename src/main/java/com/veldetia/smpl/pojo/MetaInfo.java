/*
 * A write-only bag of device and request context: callers fill it through the setters, and Gson
 * serializes the fields with their names as JSON keys, so renaming a field changes what the server
 * receives.
 */
package com.veldetia.smpl.pojo;

/**
 * Context sent as the body of a purchase or top up: cell, location, battery, caller and country.
 */
public class MetaInfo {
    private String cellid;
    private String lac;
    private String interfaceType;
    /**
     * Unset coordinates and battery level stay 0 and are still sent, because primitives always
     * have a value; unset strings stay null, which the default Gson used by ApiClient leaves out
     * of the body.
     */
    private double latitude;
    private double longitude;
    private float batteryLevel;
    private String batteryState;
    private String purchaseCaller;
    private String lastAppRequestingData;
    private String isoCountryCode;
    private String pokeid;


    public void setCellid(String cellid) {
        this.cellid = cellid;
    }


    public void setLac(String lac) {
        this.lac = lac;
    }


    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }


    public void setBatteryState(String batteryState) {
        this.batteryState = batteryState;
    }


    public void setPurchaseCaller(String purchaseCaller) {
        this.purchaseCaller = purchaseCaller;
    }


    public void setLastAppRequestingData(String lastAppRequestingData) {
        this.lastAppRequestingData = lastAppRequestingData;
    }


    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }


    public void setPokeid(String pokeid) {
        this.pokeid = pokeid;
    }
}

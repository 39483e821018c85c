package com.veldetia.smpl.pojo;

/**
 * Price of roaming data per unit (KB, MB or GB); the version tells whether it changed.
 */
public class RoamingRate {
    private float cost;
    private String unit;
    private int version;


    public float getCost() {
        return cost;
    }


    public void setCost(float cost) {
        this.cost = cost;
    }


    public String getUnit() {
        return unit;
    }


    public void setUnit(String unit) {
        this.unit = unit;
    }


    public int getVersion() {
        return version;
    }


    public void setVersion(int version) {
        this.version = version;
    }
}

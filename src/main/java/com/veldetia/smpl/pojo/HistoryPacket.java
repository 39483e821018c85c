package com.veldetia.smpl.pojo;

/**
 * One past purchase: an ISO period, the ISO date time it was bought, and its cost.
 */
public class HistoryPacket {
    private String duration;
    private String created;
    private float cost;


    public String getDuration() {
        return duration;
    }


    public String getCreated() {
        return created;
    }


    public float getCost() {
        return cost;
    }
}

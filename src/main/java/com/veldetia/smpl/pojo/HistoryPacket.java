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


    public void setDuration(String duration) {
        this.duration = duration;
    }


    public String getCreated() {
        return created;
    }


    public void setCreated(String created) {
        this.created = created;
    }


    public float getCost() {
        return cost;
    }


    public void setCost(float cost) {
        this.cost = cost;
    }
}

/*
 * Holds a packet's common fields plus a list of named availability items. The derived accessors
 * (isTrial, the event getters, the app getters) all find their item through getItem. getItem does
 * a linear scan and returns the first item with the exact name. Each accessor turns a missing item
 * into a fixed default: false, null, a new empty list, or an immutable empty collection.
 */
package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("JavaDoc")
public class PacketCommon {
    private String title;
    /**
     * type defaults to "" while the other String fields default to null, so getType returns
     * non-null until setType(null) is called.
     */
    private String type = "";
    private String duration;
    private float cost;
    private long fuq;
    private long fup;
    private boolean extensible;
    private float originalcost;
    private int rewards;
    private int refunds;
    /**
     * May be null, for example before setAvailability is called. Every reader below checks for
     * that.
     */
    private List<AvailabilityItem> availability;


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getDuration() {
        return duration;
    }


    public void setDuration(String duration) {
        this.duration = duration;
    }


    public float getCost() {
        return cost;
    }


    public void setCost(float cost) {
        this.cost = cost;
    }

    public long getFuq() {
        return fuq;
    }

    public void setFuq(long fuq) {
        this.fuq = fuq;
    }

    public long getFup() {
        return fup;
    }

    public void setFup(long fup) {
        this.fup = fup;
    }

    /**
     *
     * @return true if this packet can be extended|renewed, false otherwise.
     */
    public boolean isExtensible() {
        return extensible;
    }

    public void setExtensible(boolean extensible) {
        this.extensible = extensible;
    }

    public float getOriginalCost() {
        return originalcost;
    }


    public void setOriginalcost(float originalcost) {
        this.originalcost = originalcost;
    }


    /**
     * @return The number of rewards that this packets will give.
     */
    public int getRewards() {
        return rewards;
    }


    public void setRewards(int rewards) {
        this.rewards = rewards;
    }


    public int getRefunds() {
        return refunds;
    }


    public void setRefunds(int refunds) {
        this.refunds = refunds;
    }


    public List<AvailabilityItem> getAvailability() {
        return availability;
    }


    public void setAvailability(List<AvailabilityItem> availability) {
        this.availability = availability;
    }


    /**
     * False for both a null list and an empty one.
     */
    public boolean hasAvailability(){
        return availability != null && availability.size() > 0;
    }


    /**
     * A missing "Trial" item means false. Otherwise the result is whatever getBoolValue returns
     * for that item.
     */
    public boolean isTrial(){
        AvailabilityItem item = getItem("Trial");
        return item != null ? item.getBoolValue() : false;
    }


    /**
     * Only checks that an "Apps" item exists, not that its map has entries.
     */
    public boolean isAvailableByApps() {
        return getItem("Apps") != null;
    }


    public String getEventStart() {
        AvailabilityItem item = getItem("EventStart");
        return item != null ? item.getStringValue() : null;
    }


    public String getEventEnd() {
        AvailabilityItem item = getItem("EventEnd");
        return item != null ? item.getStringValue() : null;
    }


    public String getEventDuration() {
        AvailabilityItem item = getItem("EventDuration");
        return item != null ? item.getStringValue() : null;
    }


    /**
     * With no "EventWeekdays" item, a new ArrayList is returned each call, so the caller may add
     * to it. The hours and minutes getters below follow the same rule.
     */
    public List<String> getEventWeekDays() {
        AvailabilityItem item = getItem("EventWeekdays");
        return item != null ? item.getStrListValue() : new ArrayList<String>();
    }


    public List<Integer> getEventHours() {
        AvailabilityItem item = getItem("EventHours");
        return item != null ? item.getIntListValue() : new ArrayList<Integer>();
    }


    public List<Integer> getEventMinutes() {
        AvailabilityItem item = getItem("EventMinutes");
        return item != null ? item.getIntListValue() : new ArrayList<Integer>();
    }


    /**
     * Returns the values of the "Apps" item's map. getAppsNames returns its keys. Both fall back
     * to Collections.emptyList, which is immutable, so callers must not add to the result.
     */
    public Collection<String> getAppsPackageNames() {
        AvailabilityItem item = getItem("Apps");
        return item != null ? item.getMapValue().values() : Collections.<String>emptyList();
    }


    public Collection<String> getAppsNames() {
        AvailabilityItem item = getItem("Apps");
        return item != null ? item.getMapValue().keySet() : Collections.<String>emptyList();
    }


    /**
     * Names match case-sensitively through equals. If two items share a name, only the first in
     * list order is found.
     */
    private AvailabilityItem getItem(String name){
        if (availability != null && availability.size() > 0) {
            for (AvailabilityItem item : availability) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }
}

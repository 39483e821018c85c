/*
 * Holds the active and fallback packet lists and the expiration warning taken from a SyncInfo.
 * extract builds an instance and puts empty lists in place of null ones. isValid reports whether
 * either list has an entry, and clear resets all three fields.
 */
package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

public class ActivePacketInfo {

    private long expirationWarning;
    private List<ActivePacket> activePackets;
    private List<ActivePacket> fallbackPackets;


    /**
     * Both lists start empty rather than null, so a new instance is not valid and its getters
     * return non-null lists.
     */
    public ActivePacketInfo() {
        activePackets = new ArrayList<>(0);
        fallbackPackets = new ArrayList<>(0);
    }


    /**
     * Checks for null because the setters can store null. Example: null activePackets with one
     * fallback packet gives true.
     */
    public boolean isValid() {
        return (activePackets != null && !activePackets.isEmpty()) || (fallbackPackets != null && !fallbackPackets.isEmpty());
    }


    /**
     * Assigns new lists instead of clearing the old ones, so lists already handed out by the
     * getters keep their contents.
     */
    public void clear() {
        expirationWarning = 0;
        activePackets     = new ArrayList<>(0);
        fallbackPackets   = new ArrayList<>(0);
    }


    /**
     * syncInfo must not be null. The non-null lists are the very instances held by syncInfo, not
     * copies, so changes through either object are visible in both.
     */
    public static ActivePacketInfo extract(SyncInfo syncInfo) {
        ActivePacketInfo result = new ActivePacketInfo();

        result.expirationWarning = syncInfo.getExpiration_warning();
        result.activePackets     = syncInfo.getActivepackets() != null ? syncInfo.getActivepackets() : new ArrayList<ActivePacket>(0);
        result.fallbackPackets   = syncInfo.getFallbackpackets() != null ? syncInfo.getFallbackpackets() : new ArrayList<ActivePacket>(0);

        return result;
    }


    public long getExpirationWarning() {
        return expirationWarning;
    }


    public void setExpirationWarning(long expirationWarning) {
        this.expirationWarning = expirationWarning;
    }


    public List<ActivePacket> getActivePackets() {
        return activePackets;
    }


    public void setActivePackets(List<ActivePacket> activePackets) {
        this.activePackets = activePackets;
    }


    public List<ActivePacket> getFallbackPackets() {
        return fallbackPackets;
    }


    public void setFallbackPackets(List<ActivePacket> fallbackPackets) {
        this.fallbackPackets = fallbackPackets;
    }
}

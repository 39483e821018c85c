/*
 * Collects device properties for the body of registerPhaseOne and deviceInfoUpdate; it has setters
 * only. Every String field starts as the empty UNSET. All String setters except setBuildsource
 * ignore null, so those fields stay non-null. The three identifier setters store a hash, never the
 * raw value: String.hashCode is passed with UNSET to NumberParser.intToString.
 */
package com.veldetia.smpl.pojo;

import com.veldetia.smpl.support.NumberParser;

public class DeviceInfo {

    /**
     * The empty default for every String field, also passed to NumberParser.intToString by the
     * hash setters.
     */
    private static final String UNSET = "";

    private String osversion       = UNSET;
    private String osrelease       = UNSET;
    private String manufacturer    = UNSET;
    private String model           = UNSET;
    private String multisim        = UNSET;
    private String uniqueid        = UNSET;
    /**
     * Hash value of the device identifier
     */
    private String deviceidhash    = UNSET;
    /**
     * Hash value of the Android identifier
     */
    private String androididhash   = UNSET;
    /**
     * Hash value of the serial number or empty string if not present
     */
    private String serialnumberhash = UNSET;
    /**
     * isrooted is set to false explicitly; isonwifi below gets the same false through Java's
     * default.
     */
    private boolean isrooted                     = false;
    private String buildsource    = UNSET;
    /**
     * True if the device was connected to WiFi, false otherwise
     */
    private boolean isonwifi;


    /**
     * A null argument is ignored and the previous value kept, so these setters cannot clear a
     * field. The same rule holds through setUniqueid.
     */
    public void setOsversion(String osversion) {
        if (osversion != null){
            this.osversion = osversion;
        }
    }


    public void setOsrelease(String osrelease) {
        if (osrelease != null) {
            this.osrelease = osrelease;
        }
    }


    public void setManufacturer(String manufacturer) {
        if (manufacturer != null){
            this.manufacturer = manufacturer;
        }
    }


    public void setModel(String model) {
        if (model != null) {
            this.model = model;
        }
    }


    public void setMultisim(String multisim) {
        if (multisim != null) {
            this.multisim = multisim;
        }
    }


    public void setUniqueid(String uniqueid) {
        if (uniqueid != null) {
            this.uniqueid = uniqueid;
        }
    }


    /**
     * Skips null, the empty string, and an exact match with the literal compared here, leaving the
     * field as it was. Otherwise only the 32-bit hashCode of the id is kept, so two different ids
     * can give the same value.
     */
    public void setDeviceidhash(String deviceId) {
        if (deviceId != null && !deviceId.isEmpty() && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(deviceId)) {
            this.deviceidhash = NumberParser.intToString(deviceId.hashCode(), UNSET);
        }
    }


    /**
     * Same rule and hashing as setDeviceidhash, applied to the Android identifier.
     */
    public void setAndroididhash(String androidId) {
        if (androidId != null && !androidId.isEmpty() && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(androidId)) {
            this.androididhash = NumberParser.intToString(androidId.hashCode(), UNSET);
        }
    }


    /**
     * Only null and empty are skipped here; unlike the two setters above, no literal is compared.
     */
    public void setSerialnumberhash(String serialnumberhash) {
        if (serialnumberhash != null && !serialnumberhash.isEmpty()) {
            this.serialnumberhash = NumberParser.intToString(serialnumberhash.hashCode(), UNSET);
        }
    }


    public void setIsrooted(boolean isrooted) {
        this.isrooted = isrooted;
    }


    /**
     * Unlike the other String setters, this one stores null as given, replacing the UNSET default.
     */
    public void setBuildsource(String buildsource) {
        this.buildsource = buildsource;
    }


    public void setIsonwifi(boolean onwifi) {
        this.isonwifi = onwifi;
    }
}

/*
 * Holds one poke from SyncInfo: id, title, type, packet ids, discount, icon, targets, priority, an
 * action and per-language texts. Fields start as the UNSET marker, -1, 0 or empty lists, so
 * isEmpty can tell whether an id was ever set. getLocalizedLang picks the text matching the
 * default locale. execAction opens the action's link in a browser when the action type is
 * "openlink".
 */
package com.veldetia.smpl.pojo;

import android.content.Context;

import com.veldetia.smpl.support.NavigationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Poke {

    public static final String TARGET_CLIENT        = "client";
    public static final String TARGET_NOTIFICATION  = "notification";

    public static final String POKE_TYPE_SMPL       = "poke";
    public static final String POKE_TYPE_HOUSEPOKES = "housepokes";
    public static final String POKE_TYPE_PACKETS    = "packets";
    public static final String POKE_TYPE_REWARDS    = "rewards";

    /**
     * A non-empty marker string. isEmpty compares id against it, so an id set to "" still counts
     * as present.
     */
    public static final String UNSET                = "com.veldetia.smpl.pojo.Poke.UNSET";

    private String       id                   = UNSET;
    private String       title                = UNSET;
    private String       type                 = UNSET;
    private List<String> packetids            = new ArrayList<>();
    private int          globaldiscount       = 0;
    private String       icon                 = UNSET;
    private List<String> targets              = new ArrayList<>();
    /**
     * -1 is the default when no priority has been set.
     */
    private int          priority             = -1;

    private PokeAction         action  = new PokeAction();
    private List<PokeLang>     langs   = new ArrayList<>();


    public boolean isEmpty() {
        return UNSET.equals(id);
    }


    /**
     * targets can hold both values, so showInNotification and showInClient can both be true.
     */
    public boolean showInNotification() {
        return targets.contains(TARGET_NOTIFICATION);
    }


    public boolean showInClient() {
        return targets.contains(TARGET_CLIENT);
    }


    public String getId() {
        return id;
    }


    public void setTargets(List<String> targets) {
        this.targets = targets;
    }


    public int getPriority() {
        return priority;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }


    public List<String> getTargets() {
        return targets;
    }


    public void setAction(PokeAction action) {
        this.action = action;
    }


    public PokeAction getAction() {
        return action;
    }


    public void setId(String id) {
        this.id = id;
    }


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


    public List<String> getPacketids() {
        return packetids;
    }


    public void setPacketids(List<String> packetids) {
        this.packetids = packetids;
    }


    public int getGlobaldiscount() {
        return globaldiscount;
    }


    public void setGlobaldiscount(int globaldiscount) {
        this.globaldiscount = globaldiscount;
    }


    public String getIcon() {
        return icon;
    }


    public void setIcon(String icon) {
        this.icon = icon;
    }


    public void setPokeLangs(List<PokeLang> pokeLangs) {
        this.langs = pokeLangs;
    }


    public List<PokeLang> getPokeLangs(){
        return this.langs;
    }


    /**
     * Takes the first packet id in list order, or UNSET when the list is empty.
     */
    public String getPreferredPacketId() {
        return !packetids.isEmpty() ? packetids.get(0) : UNSET;
    }


    /**
     * Never returns null. Example: with the default locale language "de", a lang whose language is
     * "DE" matches because the comparison ignores case. With no match the first entry is used, and
     * with no entries a new PokeLang is returned.
     */
    public PokeLang getLocalizedLang() {
        PokeLang result = null;

        for (PokeLang lang : langs) {
            if (lang.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                result = lang;
                break;
            }
        }

        if (result == null) {
            result = !langs.isEmpty() ? langs.get(0) : new PokeLang();
        }

        return result;
    }


    /**
     * Returns true only when the poke has an id, the action is not empty, and its type is exactly
     * "openlink". In that case the link is opened through NavigationHelper. Any other case does
     * nothing and returns false.
     */
    public boolean execAction(Context cxt) {
        boolean result = false;

        if (!isEmpty() && !action.isEmpty() && "openlink".equals(action.getType())) {
            NavigationHelper.openUrlInBrowser(cxt, action.getLink());
            result = true;
        }

        return result;
    }
}

/*
 * Holds registration state: key, id, share code, account flags, terms hash, salt and a tutorial
 * flag. Two checks decide from string length alone whether the key and id are in encrypted form.
 * copy produces an independent instance with every field carried over.
 */
package com.veldetia.smpl.pojo;

public class RegInfo {

    /**
     * A regkey longer than 88 characters counts as encrypted. Example: length 89 gives true,
     * length 88 gives false.
     */
    private static final int DECRYPTED_REG_KEY_LENGTH = 88;
    /**
     * A regid longer than 24 characters counts as encrypted. Example: length 25 gives true, length
     * 24 gives false.
     */
    private static final int DECRYPTED_REG_ID_LENGTH = 24;

    private String regkey;
    private String regid;
    private String sharecode;

    private boolean isfwd;
    private boolean ispostpaid;
    private boolean restrictclient;
    private String tchash;
    private boolean unqualified;
    private String salt;
    /**
     * Boxed Boolean starting at false. markTutorialDone only sets it to true, and nothing here
     * sets it back to false.
     */
    private Boolean tutorialDone = false;


    public String getRegkey(){
        return this.regkey;
    }

    public void setRegkey (String regkey){
        this.regkey = regkey;
    }

    public String getRegid(){
        return this.regid;
    }


    public void setRegid(String regid){
        this.regid = regid;
    }


    public String getSharecode() {
        return sharecode;
    }


    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }


    public boolean getIsfwd() {
        return this.isfwd;
    }


    public void setIsfwd(boolean isfwd) {
        this.isfwd = isfwd;
    }


    public boolean getIspostpaid() {
        return this.ispostpaid;
    }


    public void setIspostpaid(boolean ispostpaid) {
        this.ispostpaid = ispostpaid;
    }


    public boolean getRestrictclient() {
        return this.restrictclient;
    }


    public void setRestrictclient(boolean restrictclient) {
        this.restrictclient = restrictclient;
    }


    public String getTchash(){
        return this.tchash;
    }


    public void setTchash ( String tchash){
        this.tchash = tchash;
    }


    public boolean getUnqualified() {
        return this.unqualified;
    }


    public void setUnqualified(boolean unqualified) {
        this.unqualified = unqualified;
    }


    public String getSalt() {
        return salt;
    }


    public void setSalt(String salt) {
        this.salt = salt;
    }


    public void markTutorialDone(){
        tutorialDone = true;
    }


    public boolean getTutorialDone(){
        return tutorialDone;
    }


    /**
     * A null regkey gives false. The result is a boxed Boolean, as is the regid check below.
     */
    public Boolean isRegKeyUsingEncryption() {
        return regkey != null ? regkey.length() > DECRYPTED_REG_KEY_LENGTH : false;
    }


    public Boolean isRegIdUsingEncryption() {
        return regid != null ? regid.length() > DECRYPTED_REG_ID_LENGTH : false;
    }


    /**
     * Copies field by field. Every field is a String, boolean or Boolean, all immutable, so later
     * setter calls on either instance do not affect the other.
     */
    public RegInfo copy() {
        RegInfo result = new RegInfo();
        result.regkey = this.regkey;
        result.regid = this.regid;
        result.sharecode = this.sharecode;

        result.isfwd = this.isfwd;
        result.ispostpaid = this.ispostpaid;
        result.restrictclient = this.restrictclient;
        result.tchash = this.tchash;
        result.unqualified = this.unqualified;
        result.salt = this.salt;
        result.tutorialDone = this.tutorialDone;

        return result;
    }
}

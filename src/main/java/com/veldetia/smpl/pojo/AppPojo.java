/*
 * Mutable bean for one app's traffic figures: display name, package name, uid, total bytes and
 * uplink bytes. Each field has a plain getter and setter.
 */
package com.veldetia.smpl.pojo;

public class AppPojo {

    private String appName;
    private String packageName;
    private long totalBytes;
    private int uid;
    /**
     * Both byte counts are long. No setter checks sign, range, or how uplinkBytes relates to
     * totalBytes.
     */
    private long uplinkBytes;


    public int getUid() {
        return uid;
    }


    public void setUid(int uid) {
        this.uid = uid;
    }


    public String getPackageName() {
        return packageName;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public String getAppName() {
        return appName;
    }


    public void setAppName(String appName) {
        this.appName = appName;
    }


    public long getTotalBytes() {
        return totalBytes;
    }


    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }


    public long getUplinkBytes() {
        return uplinkBytes;
    }


    public void setUplinkBytes(long uplinkBytes) {
        this.uplinkBytes = uplinkBytes;
    }
}

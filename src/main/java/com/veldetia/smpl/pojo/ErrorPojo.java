/*
 * Bean holding an error code and an extra message string, each with a plain getter and setter.
 */
package com.veldetia.smpl.pojo;

public class ErrorPojo {
    private String code;
    private String extramsg;
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getExtramsg() {
        return extramsg;
    }
    public void setExtramsg(String extramsg) {
        this.extramsg = extramsg;
    }
}

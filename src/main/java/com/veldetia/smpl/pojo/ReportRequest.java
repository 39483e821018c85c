/*
 * Wraps a list of Report events as the body of the report and preRegReport calls.
 */
package com.veldetia.smpl.pojo;

import java.util.List;

public class ReportRequest {

    private final List<Report> events;


    public ReportRequest(List<Report> events) {
        this.events = events;
    }
}

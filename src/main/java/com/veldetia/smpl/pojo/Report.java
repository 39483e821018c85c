package com.veldetia.smpl.pojo;

/**
 * One usage event sent to the event endpoints inside a ReportRequest; timestamp is in
 * milliseconds.
 */
public class Report {
    private final String event;
    private final String label;
    private final String value;
    private final long timestamp;


    public Report(String event, String label, String value, long timestamp) {
        this.event = event;
        this.label = label;
        this.value = value;
        this.timestamp = timestamp;
    }
}

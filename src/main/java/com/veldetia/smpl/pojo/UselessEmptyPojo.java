package com.veldetia.smpl.pojo;

/**
 * Empty JSON object, sent as the body of calls that carry no payload and read from answers
 * that carry none.
 */
public class UselessEmptyPojo {
}

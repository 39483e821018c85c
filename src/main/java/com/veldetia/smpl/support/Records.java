/*
 * Holds immutable key/value pairs. The public constructor ignores its byte argument and delegates,
 * fixing version at 0.
 */
package com.veldetia.smpl.support;

/**
 * Holder for key/value records.
 */
public final class Records {
  public static final class Record {
    public final String key;
    public final String value;
    private final long version;

    public Record(String key, String value, byte unused) {
      this(key, value);
    }

    private Record(String key, String value) {
      this.key = key;
      this.value = value;
      this.version = 0;
    }
  }
}

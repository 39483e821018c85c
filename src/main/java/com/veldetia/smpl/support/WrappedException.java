package com.veldetia.smpl.support;

/**
 * Checked exception wrapping a cause with a message.
 */
public final class WrappedException extends Exception {
  /**
   * Carries the cause so callers can unwrap the underlying failure.
   */
  public WrappedException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}

package com.veldetia.smpl.net;

/**
 * Raised by RegInfoHelper when registration info cannot be encrypted or decrypted.
 */
public final class RegInfoException extends Exception {

    public RegInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}

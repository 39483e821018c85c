package com.veldetia.smpl.net;

/**
 * Thrown by ErrorInterceptor for a refused or unavailable call; the message is the server's error
 * code (an err_* string resource name), which NetworkManager looks up again. It is unchecked, so
 * the interceptor's own catch of IOException does not turn it into err_refused.
 */
public final class ServerErrorException extends RuntimeException {

    public ServerErrorException(String code) {
        super(code);
    }
}

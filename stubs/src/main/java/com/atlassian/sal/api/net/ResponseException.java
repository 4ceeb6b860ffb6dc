package com.atlassian.sal.api.net;

/** Stand-in for SAL's ResponseException: a request that could not be sent or answered. */
public class ResponseException extends Exception {
    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}

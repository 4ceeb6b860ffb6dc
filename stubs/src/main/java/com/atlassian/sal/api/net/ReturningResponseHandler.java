package com.atlassian.sal.api.net;

/** Stand-in for SAL's ReturningResponseHandler: turns a response into a result. */
public interface ReturningResponseHandler<T extends Response, R> {
    R handle(T response) throws ResponseException;
}

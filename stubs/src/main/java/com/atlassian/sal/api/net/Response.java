package com.atlassian.sal.api.net;

/** Stand-in for SAL's Response: the answer to a request. */
public interface Response {
    String getResponseBodyAsString() throws ResponseException;

    String getHeader(String name);
}

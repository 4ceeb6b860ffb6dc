package com.atlassian.sal.api.net;

/** Stand-in for SAL's Request: an outgoing HTTP request. */
public interface Request<T extends Request<?, ?>, RESP extends Response> {
    /**
     * SAL also has GET, PUT, DELETE and other methods.
     */
    enum MethodType { POST }

    T addRequestParameters(String... params);

    <RET> RET executeAndReturn(ReturningResponseHandler<? super RESP, RET> responseHandler) throws ResponseException;
}

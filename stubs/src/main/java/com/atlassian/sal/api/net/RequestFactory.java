package com.atlassian.sal.api.net;

/** Stand-in for SAL's RequestFactory: creates outgoing HTTP requests. */
public interface RequestFactory<T extends Request<?, ?>> {
    T createRequest(Request.MethodType methodType, String url);
}

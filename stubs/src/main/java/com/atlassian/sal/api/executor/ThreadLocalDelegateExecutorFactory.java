package com.atlassian.sal.api.executor;

/** Stand-in for SAL's ThreadLocalDelegateExecutorFactory: only imported by the plugin, never called. */
public interface ThreadLocalDelegateExecutorFactory {
}

package com.atlassian.sal.api.message;

/** Stand-in for SAL's I18nResolver: only imported by the plugin, never called. */
public interface I18nResolver {
}

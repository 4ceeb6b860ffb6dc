package com.atlassian.sal.api.pluginsettings;

/** Stand-in for SAL's PluginSettings: the values stored by key. */
public interface PluginSettings {
    Object get(String key);
}

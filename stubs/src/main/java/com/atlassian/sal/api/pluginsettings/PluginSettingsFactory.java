package com.atlassian.sal.api.pluginsettings;

/** Stand-in for SAL's PluginSettingsFactory: hands out the host's global settings. */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}

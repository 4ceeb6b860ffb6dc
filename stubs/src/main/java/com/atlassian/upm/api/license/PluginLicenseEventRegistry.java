package com.atlassian.upm.api.license;

/** Stand-in for UPM's PluginLicenseEventRegistry: only imported by the plugin, never called. */
public interface PluginLicenseEventRegistry {
}

package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/** Stand-in for UPM's PluginLicenseManager: the plugin's licence, if one is installed. */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}

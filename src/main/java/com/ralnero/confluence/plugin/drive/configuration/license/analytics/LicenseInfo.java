package com.ralnero.confluence.plugin.drive.configuration.license.analytics;

import java.util.Map;

/**
 * Retrieving license info for analytics events.
 *
 */
public interface LicenseInfo {

    /**
     * Return license info for different license provider.
     *
     * @return license info as a map
     */
    Map<String, Object> getLicenseInfoForAnalytics();

    /**
     * Return license info for app availability
     *
     * @return license availability info as a map
     */
    Map<String, Object> getAddonAvailabilityForAnalytics();

    /**
     * Returns START EVENT type for analytics event.
     *
     * @return START event type for analytics event.
     */
    String getLicenseStartedByType();
}

/*
 * Supplies the SR LicenseManager. It creates a ConfluenceLicenseManager for the plugin's license
 * parameter on the first build call and returns that same instance on every later call.
 */
package com.ralnero.confluence.plugin.drive.configuration.license.factory;

import com.atlassian.event.api.EventPublisher;
import com.ralnero.confluence.plugin.drive.configuration.license.LicenseChecker;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.confluence.ConfluenceLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RalneRoLicenseManagerFactory implements LicenseManagerFactory {

    /**
     * Static, so the cached manager is shared by every factory instance in the class loader, not
     * just by this bean.
     */
    private static LicenseManager licenseManager;
    private final EventPublisher eventPublisher;

    @Autowired
    public RalneRoLicenseManagerFactory(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public LicenseManager build() {
        if (licenseManager == null) {
            licenseManager = new ConfluenceLicenseManager(LicenseChecker.CONFLUENCE_LICENSE_PARAM, eventPublisher);
        }
        return licenseManager;
    }
}

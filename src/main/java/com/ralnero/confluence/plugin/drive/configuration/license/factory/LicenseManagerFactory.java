/*
 * Creates the LicenseManager that verifies the SR license.
 */
package com.ralnero.confluence.plugin.drive.configuration.license.factory;

import de.schlichtherle.license.LicenseManager;

public interface LicenseManagerFactory {

    LicenseManager build();

}

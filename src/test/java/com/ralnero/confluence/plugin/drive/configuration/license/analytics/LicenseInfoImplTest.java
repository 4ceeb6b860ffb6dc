/*
 * Checks the analytics maps and the started-type constant that LicenseInfo reports, against
 * licences installed into the Host's plugin licence manager. A fresh Host and context are built
 * before each test and closed after it, so a licence installed in one test does not carry into
 * another.
 */
package com.ralnero.confluence.plugin.drive.configuration.license.analytics;

import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.time.ZonedDateTime;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Host;

import static org.junit.Assert.assertEquals;

public class LicenseInfoImplTest {
    private Host host;
    private LicenseInfo licenseInfo;

    @Before
    public void buildPlugin() throws Exception {
        host = new Host();
        licenseInfo = host.context.getBean(LicenseInfo.class);
    }

    @After
    public void stopPlugin() {
        host.context.close();
    }

    @Test
    public void reportsNothingWithoutALicense() {
        // With no licence, both maps are empty and the started type falls back to the others
        // constant.
        assertEquals(Map.of(), licenseInfo.getLicenseInfoForAnalytics());
        assertEquals(Map.of(), licenseInfo.getAddonAvailabilityForAnalytics());
        assertEquals(LicenseInfoImpl.LICENSE_OTHERS_STARTED, licenseInfo.getLicenseStartedByType());
    }

    @Test
    public void reportsAnInstalledAtlassianLicense() {
        final ZonedDateTime created = ZonedDateTime.now().minusDays(10);
        final ZonedDateTime expiry = ZonedDateTime.now().plusDays(20);
        // PluginLicense here takes the type, an evaluation flag, the SEN, the creation date and
        // the expiry date, in that order.
        host.pluginLicenseManager.install(new PluginLicense(LicenseType.COMMERCIAL, false, "SEN-1", created, expiry));

        // The tier is -1 for this licence. The start and end dates are equal to the values passed
        // in.
        assertEquals(Map.of(
                "APP_LICENSE_MARKETPLACE", "atl",
                "APP_LICENSE_SEN", "SEN-1",
                "APP_LICENSE_TYPE", "COMMERCIAL",
                "APP_LICENSE_TIER", -1,
                "APP_LICENSE_STARTDATE", created,
                "APP_LICENSE_ENDDATE", expiry), licenseInfo.getLicenseInfoForAnalytics());
        // The availability map carries only the marketplace, type and expiry, under its own key
        // names.
        assertEquals(Map.of(
                "apps_googledrive_license_marketplace", "atl",
                "apps_googledrive_license_type", "COMMERCIAL",
                "apps_googledrive_license_expiry_date", expiry), licenseInfo.getAddonAvailabilityForAnalytics());
        assertEquals(LicenseInfoImpl.LICENSE_COMMERCIAL_STARTED, licenseInfo.getLicenseStartedByType());

        // An evaluation licence without a SEN reports n/a for the SEN and gives the evaluation
        // started type.
        host.pluginLicenseManager.install(new PluginLicense(LicenseType.COMMERCIAL, true, null, created, expiry));
        assertEquals("n/a", licenseInfo.getLicenseInfoForAnalytics().get("APP_LICENSE_SEN"));
        assertEquals(LicenseInfoImpl.LICENSE_EVALUATION_STARTED, licenseInfo.getLicenseStartedByType());

        // Here expiry equals creation, ten days in the past, so the licence counts as neither
        // commercial nor evaluation started.
        host.pluginLicenseManager.install(new PluginLicense(LicenseType.COMMERCIAL, false, "SEN-1", created, created));
        assertEquals(LicenseInfoImpl.LICENSE_OTHERS_STARTED, licenseInfo.getLicenseStartedByType());
    }
}

/*
 * Answers whether the app is licensed in two ways: it asks the UPM licence manager for a
 * Marketplace licence, and it builds a fresh SR licence manager whose verify call must not throw.
 * isVerified accepts either of the two, trying UPM first. getLicenseErrorMessage returns the same
 * fixed AUI error block on every call.
 */
package com.ralnero.confluence.plugin.drive.configuration.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.ralnero.confluence.plugin.drive.configuration.license.factory.LicenseManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the app's licence: one from the Atlassian Marketplace (UPM), or one that the SR licence
 * manager verifies.
 */
@Component
public class LicenseChecker {
    public static final String CONFLUENCE_LICENSE_PARAM = "com.ralnero.confluence.plugin.drive";

    private static final String LICENSE_ERROR_MESSAGE = "<div class=\"aui-message aui-message-error\">"
            + "<p>This macro needs a valid license for its app. Please ask your Confluence administrator to install one.</p>"
            + "</div>";

    private final PluginLicenseManager pluginLicenseManager;
    private final LicenseManagerFactory licenseManagerFactory;

    @Autowired
    public LicenseChecker(PluginLicenseManager pluginLicenseManager, LicenseManagerFactory licenseManagerFactory) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseManagerFactory = licenseManagerFactory;
    }

    public boolean isAtlassianLicenseInstalled() {
        return pluginLicenseManager.getLicense().isDefined();
    }

    public boolean isSRLicenseInstalled() {
        try {
            // Any exception from building the manager or from verifying counts as no SR licence,
            // not only a failed check. The manager is built again on each call, so nothing is
            // cached between checks.
            licenseManagerFactory.build().verify();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isEvaluation() {
        // This is false when no licence is defined at all, as well as for a defined licence that
        // is not an evaluation.
        return pluginLicenseManager.getLicense().exists(PluginLicense::isEvaluation);
    }

    /**
     * True with a valid Atlassian licence, or with an SR licence that verifies.
     */
    public boolean isVerified() {
        // The UPM check runs first and short-circuits, so the SR manager is only built when there
        // is no valid UPM licence. An undefined licence makes exists false.
        return pluginLicenseManager.getLicense().exists(PluginLicense::isValid) || isSRLicenseInstalled();
    }

    public String getLicenseErrorMessage() {
        return LICENSE_ERROR_MESSAGE;
    }
}

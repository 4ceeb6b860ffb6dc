/*
 * Builds the license maps and the start-event name that analytics events carry. It reads either
 * the Atlassian Marketplace license through UPM or the SR license verified by a LicenseManager.
 * Each public method asks LicenseChecker which license is installed and tries the Atlassian one
 * first, so when both are reported the Atlassian data wins. The SR manager is taken from the
 * factory once, in the constructor. Each SR field is then read through retrieveSRLicenseInfo,
 * which verifies the license again for every field and falls back to n/a on any error.
 */
package com.ralnero.confluence.plugin.drive.configuration.license.analytics;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.ImmutableMap;
import com.ralnero.analytics.confluence.ConfluenceDataEventServiceImpl.ADDON_INFO;
import com.ralnero.confluence.plugin.drive.configuration.license.LicenseChecker;
import com.ralnero.confluence.plugin.drive.configuration.license.factory.LicenseManagerFactory;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseInfoImpl implements LicenseInfo {

    /**
     * Placeholder put in the maps when a field can't be read.
     */
    private static final String NOT_AVAILABLE = "n/a";
    /**
     * Short codes stored under the marketplace key to show which license source filled the map.
     */
    private static final String MARKETPLACE_ATLASSIAN = "atl";
    private static final String MARKETPLACE_SERVICE_ROCKET = "sr";
    /**
     * Lookup keys passed to retrieveSRLicenseInfo; they only select a switch case and are never
     * written into the maps.
     */
    private static final String LICENSE_TYPE = "LICENSE_TYPE";
    private static final String START_DATE = "START_DATE";
    private static final String END_DATE = "END_DATE";
    private static final String TIER = "TIER";
    /**
     * Key in the SR license's extra map whose value is reported as the tier.
     */
    private static final String ATLASSIAN_LICENSE_RESTRICTION_USER_COUNT_RESTRICTION =
            "net.customware.license.atlassian.restriction.UserCountRestriction";

    /**
     * Type values reported for an SR license; the choice comes from LicenseChecker.isEvaluation,
     * not from the license content.
     */
    private static final String COMMERCIAL = "COMMERCIAL";
    public static final String EVALUATION = "EVALUATION";

    // ADDON AVAILABILITY
    private static final String APPS_AVAILABILITY_LICENSE_MARKETPLACE = "apps_googledrive_license_marketplace";
    /**
     * The availability map uses these plain string keys rather than the ADDON_INFO names used by
     * getLicenseInfoForAnalytics.
     */
    private static final String APPS_AVAILABILITY_LICENSE_TYPE = "apps_googledrive_license_type";
    private static final String APPS_AVAILABILITY_LICENSE_EXPIRY_DATE = "apps_googledrive_license_expiry_date";

    /**
     * Event names returned by getLicenseStartedByType, one per branch.
     */
    public static final String LICENSE_EVALUATION_STARTED = "googledrive.license.evaluation.started";
    public static final String LICENSE_COMMERCIAL_STARTED = "googledrive.license.commercial.started";
    public static final String LICENSE_OTHERS_STARTED = "googledrive.license.others.started";

    private final PluginLicenseManager atlassianLicenseManager;
    private final LicenseChecker licenseChecker;
    private final LicenseService licenseService;
    /**
     * Built once in the constructor; the factory hands back one shared instance.
     */
    private final LicenseManager licenseManager;

    @Autowired
    public LicenseInfoImpl(PluginLicenseManager atlassianLicenseManager,
                           LicenseChecker licenseChecker,
                           LicenseService licenseService,
                           LicenseManagerFactory licenseManagerFactory) {
        this.atlassianLicenseManager = atlassianLicenseManager;
        this.licenseChecker = licenseChecker;
        this.licenseService = licenseService;
        this.licenseManager = licenseManagerFactory.build();
    }

    /**
     * Return license info for different license provider.
     *
     * @return license info as a map
     */
    @Override
    public Map<String, Object> getLicenseInfoForAnalytics() {
        // Each getLicense().get() below unwraps the Option directly, so this branch depends on the
        // checker's answer meaning an Atlassian license is present.
        if (licenseChecker.isAtlassianLicenseInstalled()) {
            // The tier is the host Confluence license's maximum user count, not a value from the
            // app license. A missing SEN becomes n/a, and so does a missing subscription end date.
            return ImmutableMap.<String, Object>builder()
                    .put(ADDON_INFO.APP_LICENSE_MARKETPLACE.toString(), MARKETPLACE_ATLASSIAN)
                    .put(ADDON_INFO.APP_LICENSE_SEN.toString(),
                        atlassianLicenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse(NOT_AVAILABLE))
                    .put(ADDON_INFO.APP_LICENSE_TYPE.toString(),
                        atlassianLicenseManager.getLicense().get().getLicenseType().toString())
                    .put(ADDON_INFO.APP_LICENSE_TIER.toString(), licenseService.retrieve().getMaximumNumberOfUsers())
                    .put(ADDON_INFO.APP_LICENSE_STARTDATE.toString(),
                        atlassianLicenseManager.getLicense().get().getCreationZonedDate())
                    .put(ADDON_INFO.APP_LICENSE_ENDDATE.toString(),
                        atlassianLicenseManager.getLicense().get().getSubscriptionEndZonedDate().isPresent() ?
                            atlassianLicenseManager.getLicense().get().getSubscriptionEndZonedDate().get() : NOT_AVAILABLE)
                    .build();
        } else if (licenseChecker.isSRLicenseInstalled()) {
            // This map has no SEN entry. Each of the four fields triggers its own verify call, and
            // any field that fails reads as n/a.
            return ImmutableMap.<String, Object>builder()
                    .put(ADDON_INFO.APP_LICENSE_MARKETPLACE.toString(), MARKETPLACE_SERVICE_ROCKET)
                    .put(ADDON_INFO.APP_LICENSE_TYPE.toString(), retrieveSRLicenseInfo(LICENSE_TYPE))
                    .put(ADDON_INFO.APP_LICENSE_TIER.toString(), retrieveSRLicenseInfo(TIER))
                    .put(ADDON_INFO.APP_LICENSE_STARTDATE.toString(), retrieveSRLicenseInfo(START_DATE))
                    .put(ADDON_INFO.APP_LICENSE_ENDDATE.toString(), retrieveSRLicenseInfo(END_DATE))
                    .build();
        } else {
            // Neither license is installed, so callers get an empty immutable map and add no
            // license fields.
            return ImmutableMap.<String, Object>of();
        }
    }

    /**
     * Return license info for app availability
     *
     * @return license availability info as a map
     */
    @Override
    public Map<String, Object> getAddonAvailabilityForAnalytics() {
        if (licenseChecker.isAtlassianLicenseInstalled()) {
            // The expiry here is the license's expiry date, which is separate from the
            // subscription end date used above, with n/a when it is absent.
            return ImmutableMap.<String, Object>builder()
                    .put(APPS_AVAILABILITY_LICENSE_MARKETPLACE, MARKETPLACE_ATLASSIAN)
                    .put(APPS_AVAILABILITY_LICENSE_TYPE,
                        atlassianLicenseManager.getLicense().get().getLicenseType().toString())
                    .put(APPS_AVAILABILITY_LICENSE_EXPIRY_DATE,
                        atlassianLicenseManager.getLicense().get().getExpiryZonedDate().isPresent() ?
                                atlassianLicenseManager.getLicense().get().getExpiryZonedDate().get() : NOT_AVAILABLE )
                    .build();
        } else if (licenseChecker.isSRLicenseInstalled()) {
            // For SR the expiry is the license's not-after date, the same value reported as
            // END_DATE by getLicenseInfoForAnalytics.
            return ImmutableMap.<String, Object>builder()
                    .put(APPS_AVAILABILITY_LICENSE_MARKETPLACE, MARKETPLACE_SERVICE_ROCKET)
                    .put(APPS_AVAILABILITY_LICENSE_TYPE, retrieveSRLicenseInfo(LICENSE_TYPE))
                    .put(APPS_AVAILABILITY_LICENSE_EXPIRY_DATE, retrieveSRLicenseInfo(END_DATE))
                    .build();
        } else {
            return ImmutableMap.<String, Object>of();
        }
    }

    /**
     * Helper method for getting license information for service rocket license.
     * It doesn't have much option to retrieve the license info so some of the information
     * is unavailable.
     *
     * @param key of the information to be retrieved
     * @return corresponding information requested
     */
    private Object retrieveSRLicenseInfo(String key) {
        // Starts as n/a, so an unknown key, or any exception from verify or the reads below,
        // returns n/a.
        Object retrievedObj = NOT_AVAILABLE;
        try {
            // Verification runs before the switch even for LICENSE_TYPE, which doesn't read the
            // content, so a license that fails to verify reports its type as n/a.
            LicenseContent licenseContent = licenseManager.verify();
            switch (key) {
                case LICENSE_TYPE:
                    retrievedObj = licenseChecker.isEvaluation() ? EVALUATION : COMMERCIAL;
                    break;
                case END_DATE:
                    retrievedObj = licenseContent.getNotAfter();
                    break;
                case START_DATE:
                    retrievedObj = licenseContent.getNotBefore();
                    break;
                case TIER:
                    // The extras are cast to a HashMap, and a ClassCastException here is caught
                    // below, giving n/a. When the restriction key is missing, the upper-case N/A
                    // is returned instead.
                    HashMap<String, String> extras = (HashMap<String, String>) licenseContent.getExtra();
                    Optional<Object> userRestriction = Optional.ofNullable(extras.get(ATLASSIAN_LICENSE_RESTRICTION_USER_COUNT_RESTRICTION));
                    retrievedObj = userRestriction.orElse("N/A");
                    break;
            }
        } catch (Exception e) {
            // Errors are ignored on purpose.
            // Analytics shouldn't affect addon normal process.
        }
        return retrievedObj;
    }

    /**
     * Returns START EVENT type for analytics event.
     *
     * @return START event type for analytics event.
     */
    @Override
    public String getLicenseStartedByType() {
        // Evaluation is tested before verification, so an evaluation license that also verifies
        // yields the evaluation event. A license that is neither evaluation nor verified gives the
        // others event.
        if (licenseChecker.isEvaluation()) {
            return LICENSE_EVALUATION_STARTED;
        } else if (licenseChecker.isVerified()) {
            return LICENSE_COMMERCIAL_STARTED;
        } else {
            return LICENSE_OTHERS_STARTED;
        }
    }
}

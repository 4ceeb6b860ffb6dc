/*
 * Returns the constructor's values as given; isValid reads the clock on each call, and the
 * subscription end always equals the expiry.
 */
package com.atlassian.upm.api.license.entity;

import java.time.ZonedDateTime;
import java.util.Optional;

import io.atlassian.fugue.Option;

/**
 * Stand-in for UPM's PluginLicense: a licence as UPM hands it to the plugin. It is valid until its
 * expiry date, or for ever with none.
 */
public final class PluginLicense {
    private final LicenseType licenseType;
    private final boolean evaluation;
    private final String supportEntitlementNumber;
    private final ZonedDateTime creationDate;
    private final ZonedDateTime expiryDate;

    public PluginLicense(LicenseType licenseType, boolean evaluation, String supportEntitlementNumber,
                         ZonedDateTime creationDate, ZonedDateTime expiryDate) {
        this.licenseType = licenseType;
        this.evaluation = evaluation;
        this.supportEntitlementNumber = supportEntitlementNumber;
        this.creationDate = creationDate;
        this.expiryDate = expiryDate;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isValid() {
        return expiryDate == null || expiryDate.isAfter(ZonedDateTime.now());
    }

    public Option<String> getSupportEntitlementNumber() {
        return Option.option(supportEntitlementNumber);
    }

    public ZonedDateTime getCreationZonedDate() {
        return creationDate;
    }

    public Optional<ZonedDateTime> getExpiryZonedDate() {
        return Optional.ofNullable(expiryDate);
    }

    public Optional<ZonedDateTime> getSubscriptionEndZonedDate() {
        return Optional.ofNullable(expiryDate);
    }
}

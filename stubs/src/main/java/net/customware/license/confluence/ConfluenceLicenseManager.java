package net.customware.license.confluence;

import com.atlassian.event.api.EventPublisher;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.NoLicenseInstalledException;

/**
 * Stand-in for the maker's licence manager library, which checks a licence against its licence
 * server. That server cannot be had here, so this stand-in always refuses: no licence verifies.
 */
public class ConfluenceLicenseManager extends LicenseManager {
    private final String subject;

    public ConfluenceLicenseManager(String subject, EventPublisher eventPublisher) {
        this.subject = subject;
    }

    @Override
    protected synchronized LicenseNotary getLicenseNotary() {
        return null;
    }

    @Override
    protected synchronized LicenseContent verify(LicenseNotary notary) throws Exception {
        throw new NoLicenseInstalledException(subject);
    }
}

package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

/** Stand-in for Confluence's LicenseService: hands out the host's own licence. */
public interface LicenseService {
    ConfluenceLicense retrieve();
}

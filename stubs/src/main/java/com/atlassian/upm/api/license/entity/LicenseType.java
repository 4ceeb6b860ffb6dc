package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseType. */
public enum LicenseType {
    /**
     * UPM also has ACADEMIC, COMMUNITY, DEVELOPER and other types.
     */
    COMMERCIAL
}

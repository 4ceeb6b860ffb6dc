package com.atlassian.extras.api.confluence;

/** Stand-in for the Confluence host licence: only the user tier that the plugin reads. */
public interface ConfluenceLicense {
    int getMaximumNumberOfUsers();
}

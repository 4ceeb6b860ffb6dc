package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserManager: the user of the current request, or null with none. */
public interface UserManager {
    UserProfile getRemoteUser();
}

package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserProfile: the remote user as UserManager hands it out. */
public interface UserProfile {
    UserKey getUserKey();
}

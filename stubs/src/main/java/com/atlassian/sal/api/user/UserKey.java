package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserKey: the key that identifies a user. */
public final class UserKey {
    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }
}

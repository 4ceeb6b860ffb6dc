package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** Stand-in for Confluence's ConfluenceUser: a signed-in user, known by its key. */
public interface ConfluenceUser {
    UserKey getKey();
}

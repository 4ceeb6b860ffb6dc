package com.ralnero.confluence.plugin.drive.accounts;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * A Google account linked to a Confluence user. The refresh token is stored encrypted.
 */
public interface Account extends Entity {
    String getUserKey();

    void setUserKey(String userKey);

    String getEmail();

    void setEmail(String email);

    String getSubject();

    void setSubject(String subject);

    /**
     * Unlimited length because this holds the encrypted refresh token, whose length is not bounded
     * by the plain token.
     */
    @StringLength(StringLength.UNLIMITED)
    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    int getRefreshCount();

    void setRefreshCount(int refreshCount);

    Date getLastUsed();

    void setLastUsed(Date lastUsed);
}

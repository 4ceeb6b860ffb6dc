/*
 * Builds the JSON body for the token endpoints: a map holding the access token and whether the
 * user has a linked account.
 */
package com.ralnero.confluence.plugin.drive.api.model;

import com.google.common.collect.ImmutableMap;
import com.ralnero.confluence.plugin.drive.service.model.AccessTokenRefreshResponse;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

import java.util.Map;

public final class AccessTokenResponse {
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCOUNT_EXISTS = "account_exists";

    private final String accessToken;
    private final boolean accountExists;

    public AccessTokenResponse(final AuthCodeExchangeResponse authCodeExchangeSuccessResponse) {
        this.accessToken = authCodeExchangeSuccessResponse.accessToken;
        this.accountExists = true;
    }

    public AccessTokenResponse(final AccessTokenRefreshResponse accessTokenRefreshResponse) {
        this.accessToken = accessTokenRefreshResponse.accessToken;
        this.accountExists = true;
    }

    /**
     * Used when the user has no stored account: the token is empty and account_exists is false.
     */
    public AccessTokenResponse() {
        this.accessToken = "";
        this.accountExists = false;
    }

    /**
     * ImmutableMap.of throws NullPointerException on a null value, so a source response with a
     * null accessToken fails here instead of producing a null entry.
     */
    public Map<String, Object> toResponseEntity() {
        return ImmutableMap.of(
                ACCESS_TOKEN, accessToken,
                ACCOUNT_EXISTS, accountExists
        );
    }
}

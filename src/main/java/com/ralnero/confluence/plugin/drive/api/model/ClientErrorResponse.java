/*
 * Builds the JSON error body with error and error_description keys, either from a failed
 * code-exchange or refresh response or from explicit text.
 */
package com.ralnero.confluence.plugin.drive.api.model;

import com.google.common.collect.ImmutableMap;
import com.ralnero.confluence.plugin.drive.service.model.AccessTokenRefreshResponse;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ClientErrorResponse {
    private static final String ERROR = "error";
    private static final String ERROR_DESCRIPTION = "error_description";

    private static final String DEFAULT_ERROR = "Unable to retrieve an access token";

    private final String errorTitle;
    private final String errorDescription;

    /**
     * Blank or null fields fall back to defaults: for example, error "  " and errorDescription
     * null give error "Unable to retrieve an access token" and an empty description. The refresh
     * constructor below applies the same rule.
     */
    public ClientErrorResponse(final AuthCodeExchangeResponse authCodeExchangeFailResponse) {
        this.errorTitle = StringUtils.isNotBlank(authCodeExchangeFailResponse.error) ?
                authCodeExchangeFailResponse.error :
                DEFAULT_ERROR;
        this.errorDescription = StringUtils.isNotBlank(authCodeExchangeFailResponse.errorDescription) ?
                authCodeExchangeFailResponse.errorDescription :
                "";
    }

    public ClientErrorResponse(final AccessTokenRefreshResponse accessTokenRefreshResponse) {
        this.errorTitle = StringUtils.isNotBlank(accessTokenRefreshResponse.error) ?
                accessTokenRefreshResponse.error :
                DEFAULT_ERROR;
        this.errorDescription = StringUtils.isNotBlank(accessTokenRefreshResponse.errorDescription) ?
                accessTokenRefreshResponse.errorDescription :
                "";
    }

    /**
     * Takes both strings as given, with no fallback, so callers must pass non-null values for
     * toResponseEntity to succeed.
     */
    public ClientErrorResponse(final String errorTitle, final String errorDescription) {
        this.errorTitle = errorTitle;
        this.errorDescription = errorDescription;
    }

    /**
     * ImmutableMap.of rejects null values, so the response constructors substitute defaults to
     * keep both entries non-null.
     */
    public Map<String, String> toResponseEntity() {
        return ImmutableMap.of(
                ERROR, errorTitle,
                ERROR_DESCRIPTION, errorDescription
        );
    }
}

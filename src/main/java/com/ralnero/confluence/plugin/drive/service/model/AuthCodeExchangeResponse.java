/*
 * Holds the tokens returned when an authorization code is exchanged, or an error with its
 * description.
 */
package com.ralnero.confluence.plugin.drive.service.model;

import org.apache.commons.lang3.StringUtils;

public class AuthCodeExchangeResponse {
    public String accessToken;
    public String refreshToken;
    public String idToken;
    public String error;
    public String errorDescription;

    public boolean isSuccessful() {
        // All three tokens must be non-blank, so a single missing one means failure.
        return StringUtils.isNotBlank(accessToken) && StringUtils.isNotBlank(refreshToken) && StringUtils.isNotBlank(idToken);
    }
}

/*
 * Holds a token refresh result: an access token or an error.
 */
package com.ralnero.confluence.plugin.drive.service.model;

import org.apache.commons.lang3.StringUtils;

public class AccessTokenRefreshResponse {
    public String accessToken;
    public String error;
    public String errorDescription;

    public boolean isSuccessful() {
        // Only the token decides success; the error fields are not consulted.
        return StringUtils.isNotBlank(accessToken);
    }
}

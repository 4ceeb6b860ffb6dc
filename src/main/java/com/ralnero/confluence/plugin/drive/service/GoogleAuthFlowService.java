/*
 * Contract for the two OAuth2 token requests, exchanging an authorization code and refreshing an
 * access token, each failing with ResponseException.
 */
package com.ralnero.confluence.plugin.drive.service;

import com.atlassian.sal.api.net.ResponseException;
import com.ralnero.confluence.plugin.drive.service.model.AccessTokenRefreshResponse;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

public interface GoogleAuthFlowService {
    AuthCodeExchangeResponse exchangeAuthCode(String authCode) throws ResponseException;
    AccessTokenRefreshResponse refreshAccessToken(String refreshToken) throws ResponseException;
}

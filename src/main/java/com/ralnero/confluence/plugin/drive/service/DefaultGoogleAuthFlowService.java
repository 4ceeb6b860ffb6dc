/*
 * Trades an OAuth2 authorization code, or a refresh token, for tokens by posting a form to
 * Google's token endpoint and decoding the JSON reply. Both public methods route through
 * executeHttpPost. It adds the client id and secret from GoogleCredentialService, the fixed
 * postmessage redirect URI and the grant type, then one extra field named for that grant. The
 * reply goes to a handler built once per response model, which turns JSON bodies into the model
 * and throws UnexpectedResponseException for anything else.
 */
package com.ralnero.confluence.plugin.drive.service;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralnero.confluence.plugin.drive.configuration.credential.GoogleCredentialService;
import com.ralnero.confluence.plugin.drive.service.model.AccessTokenRefreshResponse;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;
import com.ralnero.confluence.plugin.drive.service.model.GrantType;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultGoogleAuthFlowService implements GoogleAuthFlowService {
    /**
     * Sent as redirect_uri on every request, for both grant types.
     */
    private static final String POPUP_MODE_REDIRECT_URI = "postmessage";
    /**
     * The system property that points the token endpoint elsewhere, such as at a stand-in on this
     * machine; it is read on each request and defaults to Google's address.
     */
    public static final String GOOGLE_OAUTH2_ENDPOINT_PROPERTY = "google.oauth2.endpoint";
    private static final String GOOGLE_OAUTH2_ENDPOINT = "https://oauth2.googleapis.com/token";
    private static final String AUTH_CODE_FORM_PARAM_NAME = "code";
    private static final String REFRESH_TOKEN_FORM_PARAM_NAME = "refresh_token";

    /**
     * Both handlers are built before GSON is assigned in declaration order, which is harmless
     * because the lambda reads GSON only when a response arrives.
     */
    private static final ReturningResponseHandler<? super Response, AuthCodeExchangeResponse> AUTH_CODE_EXCHANGE_RESPONSE_HANDLER = getResponseHandler(AuthCodeExchangeResponse.class);
    private static final ReturningResponseHandler<? super Response, AccessTokenRefreshResponse> ACCESS_TOKEN_REFRESH_RESPONSE_HANDLER = getResponseHandler(AccessTokenRefreshResponse.class);

    /**
     * Underscore naming means a model field named accessToken would be read from the JSON key
     * access_token.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final GoogleCredentialService googleCredentialService;
    private final RequestFactory<?> requestFactory;

    @Autowired
    public DefaultGoogleAuthFlowService(GoogleCredentialService googleCredentialService,
                                        RequestFactory<?> requestFactory) {
        this.googleCredentialService = googleCredentialService;
        this.requestFactory = requestFactory;
    }

    @Override
    public AuthCodeExchangeResponse exchangeAuthCode(String authCode) throws ResponseException {
        return executeHttpPost(GrantType.AUTH_CODE, AUTH_CODE_FORM_PARAM_NAME, authCode, AUTH_CODE_EXCHANGE_RESPONSE_HANDLER);
    }

    @Override
    public AccessTokenRefreshResponse refreshAccessToken(String refreshToken) throws ResponseException {
        return executeHttpPost(GrantType.REFRESH_TOKEN, REFRESH_TOKEN_FORM_PARAM_NAME, refreshToken, ACCESS_TOKEN_REFRESH_RESPONSE_HANDLER);
    }

    private <T> T executeHttpPost(GrantType grantType,
                                  String additionalParamName,
                                  String additionalParamValue,
                                  ReturningResponseHandler<? super Response, T> responseHandler) throws ResponseException {
        // The extra pair is appended after the common fields: exchangeAuthCode adds code with the
        // auth code, and refreshAccessToken adds refresh_token with the token.
        Request<?, ?> request = requestFactory.createRequest(Request.MethodType.POST,
                        System.getProperty(GOOGLE_OAUTH2_ENDPOINT_PROPERTY, GOOGLE_OAUTH2_ENDPOINT))
                .addRequestParameters(
                        "client_id", googleCredentialService.getClientId(),
                        "client_secret", googleCredentialService.getClientSecret(),
                        "redirect_uri", POPUP_MODE_REDIRECT_URI,
                        "grant_type", grantType.value,
                        additionalParamName, additionalParamValue
                );

        // The handler's result, or its exception, is what the caller receives; no retry is made
        // here.
        return request.executeAndReturn(responseHandler);
    }

    @NotNull
    private static <T> ReturningResponseHandler<? super Response, T> getResponseHandler(Class<T> responseModel) {
        return httpClientResponse -> {
            String responseText = httpClientResponse.getResponseBodyAsString();
            String contentType = httpClientResponse.getHeader("Content-Type");

            // The media type is lower-cased and prefix-matched, so application/json; charset=UTF-8
            // passes. A missing body or header, or any other type such as text/html, falls through
            // to the exception with both values.
            if (responseText != null && contentType != null && contentType.toLowerCase().startsWith("application/json")) {
                return GSON.fromJson(responseText, responseModel);
            }
            throw new UnexpectedResponseException(contentType, responseText);
        };
    }
}

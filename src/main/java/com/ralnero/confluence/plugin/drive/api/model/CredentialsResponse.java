/*
 * Builds the JSON body that lists the OAuth client id, the API key and the user's linked account
 * emails, with placeholders for credentials that are not set.
 */
package com.ralnero.confluence.plugin.drive.api.model;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class CredentialsResponse {
    private static final String CLIENT_ID = "client_id";
    private static final String API_KEY = "api_key";
    private static final String USER_EMAILS = "user_emails";

    private static final String NOT_AVAILABLE = "n/a";

    private final String clientId;
    private final String apiKey;
    private final List<String> emails;

    public CredentialsResponse(final String clientId, final String apiKey, final List<String> emails) {
        // A null or blank client id or API key becomes "n/a", so ImmutableMap.of never receives a
        // null here.
        this.clientId = StringUtils.isNotBlank(clientId) ? clientId : NOT_AVAILABLE;
        this.apiKey = StringUtils.isNotBlank(apiKey) ? apiKey : NOT_AVAILABLE;
        // emails must be non-null, since isEmpty is called on it; a non-empty list is wrapped in a
        // read-only view rather than copied.
        this.emails = emails.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(emails);
    }

    public Map<String, Object> toResponseEntity() {
        return ImmutableMap.of(
                CLIENT_ID, clientId,
                API_KEY, apiKey,
                USER_EMAILS, emails
        );
    }
}

/*
 * Unchecked error for token-endpoint replies that are not JSON; a null header or body appears as
 * null in the message through String.format.
 */
package com.ralnero.confluence.plugin.drive.service;

public class UnexpectedResponseException extends RuntimeException {
    public UnexpectedResponseException(String contentType, String responseText) {
        super(String.format("An unexpected response was returned when trying to communicate with the " +
                "Google OAuth2 servers. Expected Content-Type: 'application/json', got: '%s'. " +
                "Full response text: %s", contentType, responseText));
    }
}

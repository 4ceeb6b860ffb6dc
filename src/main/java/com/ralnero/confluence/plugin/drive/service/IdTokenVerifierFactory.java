/*
 * Builds an ID token verifier for a given OAuth client id.
 */
package com.ralnero.confluence.plugin.drive.service;

import com.google.api.client.auth.openidconnect.IdTokenVerifier;

public interface IdTokenVerifierFactory {

    IdTokenVerifier build(String clientId);
}

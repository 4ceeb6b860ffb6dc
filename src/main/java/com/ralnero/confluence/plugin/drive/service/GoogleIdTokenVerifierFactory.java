/*
 * Hands out an ID token verifier for Google's issuer whose audience is the given client id,
 * reusing one cached verifier while the client id stays the same.
 */
package com.ralnero.confluence.plugin.drive.service;

import com.google.api.client.auth.openidconnect.IdTokenVerifier;

import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class GoogleIdTokenVerifierFactory implements IdTokenVerifierFactory {

    private static final String ID_TOKEN_ISSUER = "https://accounts.google.com";

    /**
     * The field is static, so every instance shares it. Reads and writes hold the class's lock.
     */
    private static IdTokenVerifier idTokenVerifier;

    @Override
    public IdTokenVerifier build(final String clientId) {
        synchronized (GoogleIdTokenVerifierFactory.class) {
            // Alternating ids rebuild each time: build(a) creates, build(a) reuses, build(b)
            // replaces, and a later build(a) builds again.
            if (idTokenVerifier == null || !idTokenVerifier.getAudience().contains(clientId)) {
                initIdTokenVerifier(clientId);
            }
            return idTokenVerifier;
        }
    }

    private void initIdTokenVerifier(final String clientId) {
        idTokenVerifier = new IdTokenVerifier.Builder()
                .setIssuer(ID_TOKEN_ISSUER)
                .setAudience(Collections.singletonList(clientId))
                .build();
    }
}

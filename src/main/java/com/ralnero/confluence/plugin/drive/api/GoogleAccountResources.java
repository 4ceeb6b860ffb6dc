/*
 * Exposes REST endpoints under /accounts that let the signed-in Confluence user link Google
 * accounts and get access tokens for them. Each endpoint first answers 401 when there is no remote
 * user, then hands off to the services. The credentials endpoint returns the configured client id,
 * the API key and the user's linked emails. The root POST exchanges an authorization code,
 * verifies the returned ID token and persists the account. The refresh endpoint renews an access
 * token from the user's first stored account, and usage records that an account was used. The
 * model classes turn results into JSON maps, and failures come back as 400 with error fields or as
 * 500 with plain text.
 */
package com.ralnero.confluence.plugin.drive.api;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.user.UserManager;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.auth.openidconnect.IdTokenVerifier;
import com.google.api.client.json.gson.GsonFactory;
import com.ralnero.confluence.plugin.drive.accounts.Account;
import com.ralnero.confluence.plugin.drive.accounts.AccountService;
import com.ralnero.confluence.plugin.drive.api.model.AccessTokenResponse;
import com.ralnero.confluence.plugin.drive.api.model.ClientErrorResponse;
import com.ralnero.confluence.plugin.drive.api.model.CredentialsResponse;
import com.ralnero.confluence.plugin.drive.configuration.credential.GoogleCredentialService;
import com.ralnero.confluence.plugin.drive.service.GoogleAuthFlowService;
import com.ralnero.confluence.plugin.drive.service.IdTokenVerifierFactory;
import com.ralnero.confluence.plugin.drive.service.model.AccessTokenRefreshResponse;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN_TYPE;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

@Path("/accounts")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class GoogleAccountResources {
    private static final Logger LOG = LoggerFactory.getLogger(GoogleAccountResources.class);
    private final GoogleAuthFlowService googleAuthFlowService;
    private final GoogleCredentialService googleCredentialService;
    private final AccountService accountService;
    private final IdTokenVerifierFactory idTokenVerifierFactory;
    private final UserManager userManager;

    /**
     * The dependencies are injected and kept for the resource's lifetime, and the constructor only
     * stores them.
     */
    @Inject
    public GoogleAccountResources(
            final GoogleAuthFlowService googleAuthFlowService,
            final GoogleCredentialService googleCredentialService,
            final AccountService accountService,
            final IdTokenVerifierFactory idTokenVerifierFactory,
            final UserManager userManager) {
        this.googleAuthFlowService = googleAuthFlowService;
        this.googleCredentialService = googleCredentialService;
        this.accountService = accountService;
        this.idTokenVerifierFactory = idTokenVerifierFactory;
        this.userManager = userManager;
    }

    @GET
    @Path("credentials")
    @Produces(APPLICATION_JSON)
    public Response getGoogleAccountsAndClientCredentials() {
        // A missing remote user returns 401 before any service call is made, and the same guard
        // opens every endpoint.
        if (Optional.ofNullable(userManager.getRemoteUser()).isEmpty()) {
            return Response.status(UNAUTHORIZED).build();
        }

        final String clientId = googleCredentialService.getClientId();
        final String apiKey = googleCredentialService.getApiKey();
        // The emails are looked up by the string form of the user key from
        // AuthenticatedUserThreadLocal, not from the UserManager result checked above.
        final List<String> userEmails = accountService.getUserEmails(AuthenticatedUserThreadLocal.get().getKey().getStringValue());

        final Map<String, Object> responseEntity = new CredentialsResponse(clientId, apiKey, userEmails).toResponseEntity();

        return Response.ok(responseEntity).build();
    }

    @POST
    @Path("/")
    @Consumes(APPLICATION_FORM_URLENCODED)
    @Produces(APPLICATION_JSON)
    public Response createAccount(@FormParam("authCode") final String authCode) {
        if (Optional.ofNullable(userManager.getRemoteUser()).isEmpty()) {
            return Response.status(UNAUTHORIZED).build();
        }
        try {
            final AuthCodeExchangeResponse response = googleAuthFlowService.exchangeAuthCode(authCode);
            // A failed exchange becomes a 400 whose body carries the provider's error and
            // description, or the defaults chosen by ClientErrorResponse.
            if (!response.isSuccessful()) {
                final Map<String, String> responseEntity = new ClientErrorResponse(response).toResponseEntity();
                return Response.status(BAD_REQUEST).entity(responseEntity).build();
            }

            // Parsing a malformed ID token throws, and the catch below turns that into a 500.
            final IdToken idToken = IdToken.parse(GsonFactory.getDefaultInstance(), response.idToken);

            // A new verifier is built on each call from the current client id, so a changed client
            // id takes effect on the next request.
            final IdTokenVerifier idTokenVerifier = idTokenVerifierFactory.build(googleCredentialService.getClientId());

            final boolean verifiedToken = idTokenVerifier.verify(idToken);

            // The account is rejected unless the token verifies and its payload has a non-blank
            // email claim; a missing claim defaults to "" and so counts as blank.
            if (!verifiedToken || StringUtils.isBlank(String.valueOf(idToken.getPayload().getOrDefault("email", "")))) {
                final Map<String, String> responseEntity = new ClientErrorResponse("idTokenVerificationError", "The ID token could not be verified").toResponseEntity();
                return Response.status(BAD_REQUEST).entity(responseEntity).build();
            }

            // The account is persisted before the token is returned, so if persisting throws, the
            // caller gets a 500 and no access token.
            accountService.persistAccount(response, idToken.getPayload());
            final Map<String, Object> responseEntity = new AccessTokenResponse(response).toResponseEntity();
            return Response.ok(responseEntity).build();

        } catch (Exception e) {
            // Any exception in the flow is logged with its stack trace and answered as a 500 with
            // the exception message as plain text.
            LOG.error("Unable to exchange authentication code for access and refresh tokens", e);
            return Response.serverError().type(TEXT_PLAIN_TYPE).entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("refresh")
    @Consumes(APPLICATION_FORM_URLENCODED)
    @Produces(APPLICATION_JSON)
    public Response createAccessTokenForAccount() {
        if (Optional.ofNullable(userManager.getRemoteUser()).isEmpty()) {
            return Response.status(UNAUTHORIZED).build();
        }

        // Accounts are keyed by the user key string, and only the first entry in the returned
        // array is refreshed.
        final Account[] userAccounts = accountService.getUserAccounts(AuthenticatedUserThreadLocal.get().getKey().getStringValue());

        // With no linked account the reply is still 200, carrying access_token "" and
        // account_exists false, so the client can tell that nothing is linked.
        if (userAccounts.length == 0) {
            return Response.ok(new AccessTokenResponse().toResponseEntity()).build();
        } else {
            try {
                final AccessTokenRefreshResponse response = googleAuthFlowService.refreshAccessToken(
                        accountService.getRefreshTokenForAccount(userAccounts[0]));

                if (!response.isSuccessful()) {
                    final Map<String, String> responseEntity = new ClientErrorResponse(response).toResponseEntity();
                    return Response.status(BAD_REQUEST).entity(responseEntity).build();
                }

                // The refresh count goes up only after a successful refresh; a failed refresh
                // returns 400 and leaves the count unchanged.
                accountService.incrementRefreshCount(userAccounts[0].getID());
                final Map<String, Object> responseEntity = new AccessTokenResponse(response).toResponseEntity();
                return Response.ok(responseEntity).build();

            } catch (Exception e) {
                LOG.error("Unable to refresh access tokens", e);
                return Response.serverError().type(TEXT_PLAIN_TYPE).entity(e.getMessage()).build();
            }
        }
    }

    @POST
    @Path("usage")
    @Consumes(APPLICATION_FORM_URLENCODED)
    public Response createRecentUsageForAccount(@FormParam("subject") final String subject) {
        if (Optional.ofNullable(userManager.getRemoteUser()).isEmpty()) {
            return Response.status(UNAUTHORIZED).build();
        }

        // The subject comes straight from the form; the update touches only the current user's
        // account with that subject.
        accountService.updateLastUsed(subject);

        // Returns 204 with no body once the usage update returns.
        return Response.noContent().build();
    }
}

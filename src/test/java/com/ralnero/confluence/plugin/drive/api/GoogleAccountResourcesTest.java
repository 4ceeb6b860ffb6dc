/*
 * Drives the accounts REST endpoints under /rest/googledrive/1.0/accounts over real HTTP, against
 * a Host started once with serve(0, 0). The Host is reached through host.port() and
 * host.googleUrl(), and it also serves an OAuth endpoint that hands out authorization codes.
 * Requests authenticate with Basic auth using a user name and a fixed password, or send no header
 * to act anonymously. Tests check status codes and JSON bodies, then inspect stored rows directly
 * through the AccountService bean. One Host serves the class, so each test uses its own user
 * names.
 */
package com.ralnero.confluence.plugin.drive.api;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.user.UserKey;
import com.google.api.client.auth.openidconnect.IdToken;
import com.ralnero.confluence.plugin.drive.accounts.Account;
import com.ralnero.confluence.plugin.drive.accounts.AccountService;
import com.ralnero.confluence.plugin.drive.service.DefaultGoogleAuthFlowService;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The accounts REST jobs, over HTTP against the stand-in host and its Google OAuth stand-in.
 */
public class GoogleAccountResourcesTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host().serve(0, 0);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void credentialsNeedAUser() throws Exception {
        // Without an Authorization header the endpoint answers 401.
        assertEquals(401, call(null, "GET", "/credentials", null).statusCode());

        final HttpResponse<String> response = call("cred", "GET", "/credentials", null);
        assertEquals(200, response.statusCode());
        // A user with no linked accounts gets an empty user_emails list beside the configured
        // client id and API key.
        assertEquals("{\"client_id\":\"" + Host.CLIENT_ID + "\",\"api_key\":\"" + Host.API_KEY + "\",\"user_emails\":[]}",
                response.body());
    }

    @Test
    public void linksAnAccountOnceForItsCode() throws Exception {
        // authorize returns the bare code text that forms the body of the OAuth endpoint's
        // authorize response.
        final String code = authorize("eve@example.com");
        final HttpResponse<String> linked = call("eve", "POST", "", "authCode=" + code);
        assertEquals(200, linked.statusCode());
        assertTrue(linked.body(), linked.body().matches("\\{\"access_token\":\"ya29\\.[^\"]+\",\"account_exists\":true}"));
        assertTrue(call("eve", "GET", "/credentials", null).body().contains("\"user_emails\":[\"eve@example.com\"]"));

        // Exchanging the same code a second time is refused with invalid_grant, which reaches the
        // caller as a 400 with that error in the body.
        final HttpResponse<String> reused = call("eve", "POST", "", "authCode=" + code);
        assertEquals(400, reused.statusCode());
        assertTrue(reused.body().contains("\"error\":\"invalid_grant\""));

        // An empty email yields a code whose ID token fails verification, and this is reported as
        // idTokenVerificationError.
        final HttpResponse<String> noEmail = call("eve", "POST", "", "authCode=" + authorize(""));
        assertEquals(400, noEmail.statusCode());
        assertTrue(noEmail.body().contains("\"error\":\"idTokenVerificationError\""));
        // Neither failure stored a row, so the first link remains the user's only account.
        assertEquals(1, accounts("eve").length);
    }

    @Test
    public void aTokenEndpointThatAnswersOtherThanJsonIsAServerError() throws Exception {
        // The token endpoint is read from a system property. The test points it at a page URL of
        // the same Host, which answers with something other than JSON, and restores the old value
        // in finally so later tests see the usual endpoint.
        final String endpoint = System.getProperty(DefaultGoogleAuthFlowService.GOOGLE_OAUTH2_ENDPOINT_PROPERTY);
        System.setProperty(DefaultGoogleAuthFlowService.GOOGLE_OAUTH2_ENDPOINT_PROPERTY, "http://localhost:" + host.port() + "/pages/1");
        try {
            final HttpResponse<String> response = call("fay", "POST", "", "authCode=" + authorize("fay@example.com"));
            assertEquals(500, response.statusCode());
            assertTrue(response.body().contains("Expected Content-Type: 'application/json'"));
        } finally {
            System.setProperty(DefaultGoogleAuthFlowService.GOOGLE_OAUTH2_ENDPOINT_PROPERTY, endpoint);
        }
        // The failed exchange left no account for the user.
        assertEquals(0, accounts("fay").length);
    }

    @Test
    public void refreshesTheMostRecentlyUsedAccount() throws Exception {
        // With no accounts, refresh answers with an empty access token and account_exists false
        // rather than an error status.
        assertEquals("{\"access_token\":\"\",\"account_exists\":false}", call("gus", "POST", "/refresh", "").body());

        call("gus", "POST", "", "authCode=" + authorize("first@example.com"));
        // The pause gives the second link a later LAST_USED, so it sorts first.
        Thread.sleep(5);
        call("gus", "POST", "", "authCode=" + authorize("second@example.com"));
        final HttpResponse<String> refreshed = call("gus", "POST", "/refresh", "");
        assertEquals(200, refreshed.statusCode());
        assertTrue(refreshed.body().contains("\"account_exists\":true"));
        assertEquals("second@example.com", accounts("gus")[0].getEmail());
        // Refresh acted on accounts[0], the most recently used account, and counted one refresh on
        // it.
        assertEquals(1, accounts("gus")[0].getRefreshCount());

        Thread.sleep(5);
        final String firstSubject = accounts("gus")[1].getSubject();
        // The usage call marks the first account as just used and answers 204. The pause before it
        // keeps its timestamp after the second link's.
        assertEquals(204, call("gus", "POST", "/usage", "subject=" + firstSubject).statusCode());
        call("gus", "POST", "/refresh", "");
        // The next refresh now goes to the first account, which moves to the front with its own
        // count of 1, while the second account keeps its earlier 1.
        assertEquals("first@example.com", accounts("gus")[0].getEmail());
        assertEquals(1, accounts("gus")[0].getRefreshCount());
    }

    @Test
    public void aRefusedRefreshIsABadRequestAndNotCounted() throws Exception {
        // The account is stored directly through the service with a refresh token the OAuth
        // endpoint never issued, so the exchange during refresh fails.
        final AuthCodeExchangeResponse unknownToGoogle = new AuthCodeExchangeResponse();
        unknownToGoogle.refreshToken = "1//never-issued";
        final IdToken.Payload payload = new IdToken.Payload().setSubject("42");
        payload.set("email", "hal@example.com");
        // persistAccount reads the user from the thread-local, so the test signs in around the
        // call and clears the user afterwards.
        AuthenticatedUserThreadLocal.set(() -> new UserKey("hal"));
        host.context.getBean(AccountService.class).persistAccount(unknownToGoogle, payload);
        AuthenticatedUserThreadLocal.set(null);

        final HttpResponse<String> response = call("hal", "POST", "/refresh", "");
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("\"error\":\"invalid_grant\""));
        // The count stays 0, so a refused refresh is not counted.
        assertEquals(0, accounts("hal")[0].getRefreshCount());
    }

    private static Account[] accounts(String user) {
        return host.context.getBean(AccountService.class).getUserAccounts(user);
    }

    private static String authorize(String email) throws Exception {
        // The email goes in URL-encoded as a query parameter beside the client id, and the
        // response body is used as the code.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(host.googleUrl() + "/authorize?client_id="
                + URLEncoder.encode(Host.CLIENT_ID, UTF_8) + "&email=" + URLEncoder.encode(email, UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static HttpResponse<String> call(String user, String method, String path, String form) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                "http://localhost:" + host.port() + "/rest/googledrive/1.0/accounts" + path));
        if (user != null) {
            // The credentials are user:any, Base64-encoded from UTF-8 bytes.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(UTF_8)));
        }
        if (form == null) {
            // Without a form, the request carries no body and no content type.
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .method(method, HttpRequest.BodyPublishers.ofString(form.replace("+", "%2B")));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}

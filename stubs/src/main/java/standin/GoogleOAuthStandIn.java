/*
 * Keeps codes and refresh tokens in memory only, for the life of the server. Each code maps to its
 * email and is removed when exchanged. Unlike Google's short-lived codes, a code here never
 * expires until it is used. The client id and secret given at construction are the only client
 * accepted.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for Google's OAuth 2.0 server, a sign-in service that is not rebuilt here: plain, but it
 * does the real work, on loopback.
 * <ul>
 * <li>GET /authorize?client_id=…&amp;email=… hands out a one-time code for that email, as the
 * sign-in popup does. With no email, the ID token carries no email claim, as Google's does without
 * the email scope.</li>
 * <li>POST /token checks the client id and secret, then exchanges a code
 * (grant_type=authorization_code, redirect_uri postmessage) for an access token, a refresh token
 * and an ID token, or a refresh token that it issued (grant_type=refresh_token) for a new access
 * token. The ID token is a JWT signed with a key made at start.</li>
 * </ul>
 */
public final class GoogleOAuthStandIn {
    private static final Logger LOG = LoggerFactory.getLogger(GoogleOAuthStandIn.class);
    private static final String ISSUER = "https://accounts.google.com";
    private static final String JSON = "application/json; charset=utf-8";
    private static final int EXPIRES_IN = 3599;

    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;
    private final KeyPair signingKey;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, String> emailsByCode = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    GoogleOAuthStandIn(String clientId, String clientSecret, int port) throws IOException, GeneralSecurityException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        final Map<String, String> query = Host.decodeForm(exchange.getRequestURI().getRawQuery());
        if (!clientId.equals(query.get("client_id"))) {
            sendError(exchange, 401, "invalid_client", "The OAuth client was not found.");
            return;
        }
        final String code = "4/" + randomToken();
        final String email = query.getOrDefault("email", "");
        emailsByCode.put(code, email);
        LOG.info("Code for '{}', Google subject {}", email, subject(email));
        Host.send(exchange, 200, "text/plain; charset=utf-8", code);
    }

    private void token(HttpExchange exchange) throws IOException {
        final Map<String, String> form = Host.decodeForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            sendError(exchange, 401, "invalid_client", "The OAuth client was not found.");
            return;
        }
        final String grantType = String.valueOf(form.get("grant_type"));
        final Map<String, Object> tokens = new LinkedHashMap<>();
        if (grantType.equals("authorization_code")) {
            if (!"postmessage".equals(form.get("redirect_uri"))) {
                sendError(exchange, 400, "redirect_uri_mismatch", "Bad Request");
                return;
            }
            final String email = form.get("code") == null ? null : emailsByCode.remove(form.get("code"));
            if (email == null) {
                sendError(exchange, 400, "invalid_grant", "Malformed auth code.");
                return;
            }
            final String refreshToken = "1//" + randomToken();
            refreshTokens.add(refreshToken);
            tokens.put("refresh_token", refreshToken);
            tokens.put("id_token", idToken(email));
        } else if (grantType.equals("refresh_token")) {
            if (!refreshTokens.contains(form.get("refresh_token"))) {
                sendError(exchange, 400, "invalid_grant", "Bad Request");
                return;
            }
        } else {
            sendError(exchange, 400, "unsupported_grant_type", "Invalid grant_type: " + grantType);
            return;
        }
        tokens.put("access_token", "ya29." + randomToken());
        tokens.put("expires_in", EXPIRES_IN);
        tokens.put("token_type", "Bearer");
        Host.send(exchange, 200, JSON, gson.toJson(tokens));
    }

    private String idToken(String email) throws IOException {
        final long now = Instant.now().getEpochSecond();
        final Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", ISSUER);
        claims.put("aud", clientId);
        claims.put("sub", subject(email));
        if (!email.isEmpty()) {
            claims.put("email", email);
            claims.put("email_verified", true);
        }
        claims.put("iat", now);
        claims.put("exp", now + EXPIRES_IN + 1);
        // The header carries only alg and typ, whereas Google's ID tokens also name their signing
        // key with kid.
        final String signed = base64Url(gson.toJson(Map.of("alg", "RS256", "typ", "JWT")).getBytes(UTF_8))
                + "." + base64Url(gson.toJson(claims).getBytes(UTF_8));
        try {
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(signed.getBytes(UTF_8));
            return signed + "." + base64Url(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * A stable, numeric subject for each email, as Google gives each account one.
     */
    private static String subject(String email) throws IOException {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(UTF_8));
            // Unlike Google's account ids, the subject is derived from the email: it is the first
            // 21 decimal digits of the email's SHA-256 digest, read as a positive number, so the
            // same email always gets the same subject.
            return new BigInteger(1, digest).toString().substring(0, 21);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private String randomToken() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        Host.send(exchange, status, JSON, gson.toJson(Map.of("error", error, "error_description", description)));
    }
}

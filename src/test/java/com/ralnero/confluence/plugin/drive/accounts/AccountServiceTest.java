/*
 * Exercises AccountService inside a Spring context that Host builds once for the whole class, with
 * the acting user set through AuthenticatedUserThreadLocal. Tests link accounts through
 * persistAccount using hand-built token responses and ID token payloads. They read the accounts
 * back through getUserAccounts, whose LAST_USED DESC order drives most assertions. Stored rows
 * outlive each test in the shared context, so every test signs in under its own user keys.
 */
package com.ralnero.confluence.plugin.drive.accounts;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.user.UserKey;
import com.google.api.client.auth.openidconnect.IdToken;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class AccountServiceTest {
    private static Host host;
    private static AccountService accountService;

    @BeforeClass
    public static void buildPlugin() throws Exception {
        host = new Host();
        accountService = host.context.getBean(AccountService.class);
    }

    @AfterClass
    public static void stopPlugin() {
        host.context.close();
    }

    @After
    public void signOut() {
        // Cleared so that a user signed in by one test cannot leak into the next, where
        // persistAccount and updateLastUsed would read it.
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    public void linksAccountsNewestFirstAndUpdatesARelinkedSubject() throws Exception {
        signIn("ann");
        link("s1", "one@example.com", "refresh-1");
        link("s2", "two@example.com", "refresh-2");
        // s2 was linked at least 5 ms after s1, so it has the later LAST_USED and its email comes
        // first.
        assertEquals(List.of("two@example.com", "one@example.com"), accountService.getUserEmails("ann"));

        final Account newest = accountService.getUserAccounts("ann")[0];
        // The stored column holds ciphertext, so the plain token must not appear in it.
        assertFalse(newest.getRefreshToken().contains("refresh-2"));
        assertEquals("refresh-2", accountService.getRefreshTokenForAccount(newest));

        // Relinking subject s1 finds this user's existing row with that subject, so the count
        // stays at two. The relink also sets LAST_USED again, which moves s1 to the front with its
        // new token.
        link("s1", "one@example.com", "refresh-1b");
        final Account[] accounts = accountService.getUserAccounts("ann");
        assertEquals(2, accounts.length);
        assertEquals("s1", accounts[0].getSubject());
        assertEquals("refresh-1b", accountService.getRefreshTokenForAccount(accounts[0]));
    }

    @Test
    public void storesEqualRefreshTokensAsDifferentCiphertexts() throws Exception {
        signIn("eve");
        link("e1", "e1@example.com", "same");
        link("e2", "e2@example.com", "same");
        final Account[] accounts = accountService.getUserAccounts("eve");
        // Equal plaintexts are stored as different values, so encrypting the same input twice does
        // not give the same output. Decryption still recovers the original.
        assertNotEquals(accounts[0].getRefreshToken(), accounts[1].getRefreshToken());
        assertEquals("same", accountService.getRefreshTokenForAccount(accounts[1]));
    }

    @Test
    public void usageTouchesOnlyTheCurrentUsersAccount() throws Exception {
        signIn("bea");
        link("shared", "bea@example.com", "r1");
        link("own", "bea2@example.com", "r2");
        signIn("cid");
        link("shared", "cid@example.com", "r3");

        // The pause makes a wrongly applied update to bea's row produce a LAST_USED later than her
        // newest link.
        Thread.sleep(5);
        // Signed in as cid, this finds only cid's row for subject shared. Bea's newest account
        // therefore stays own, the one she linked last.
        accountService.updateLastUsed("shared");
        assertEquals("own", accountService.getUserAccounts("bea")[0].getSubject());

        signIn("bea");
        // Now signed in as bea, her shared account gets the newest LAST_USED and moves ahead of
        // own.
        accountService.updateLastUsed("shared");
        assertEquals("shared", accountService.getUserAccounts("bea")[0].getSubject());
    }

    @Test
    public void countsRefreshes() throws Exception {
        signIn("dan");
        link("d1", "dan@example.com", "r");
        final int id = accountService.getUserAccounts("dan")[0].getID();
        // The later assertion of 2 after two calls relies on a new row starting at a count of 0,
        // since persistAccount never sets the count.
        accountService.incrementRefreshCount(id);
        accountService.incrementRefreshCount(id);
        assertEquals(2, accountService.getUserAccounts("dan")[0].getRefreshCount());
    }

    private static void signIn(String userKey) {
        // The lambda supplies only a key, which is all that AccountService reads from the current
        // user.
        AuthenticatedUserThreadLocal.set(() -> new UserKey(userKey));
    }

    /** Links an account as the REST resource does; the pause keeps "last used" apart. */
    private static void link(String subject, String email, String refreshToken) throws InterruptedException {
        Thread.sleep(5);
        final AuthCodeExchangeResponse response = new AuthCodeExchangeResponse();
        response.refreshToken = refreshToken;
        // persistAccount reads only the subject and the email claim from the payload, and only the
        // refresh token from the response.
        final IdToken.Payload payload = new IdToken.Payload().setSubject(subject);
        payload.set("email", email);
        accountService.persistAccount(response, payload);
    }
}

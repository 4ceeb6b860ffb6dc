package com.ralnero.confluence.plugin.drive.accounts;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.api.client.auth.openidconnect.IdToken;
import com.ralnero.confluence.plugin.drive.encryption.AesService;
import com.ralnero.confluence.plugin.drive.service.model.AuthCodeExchangeResponse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the Google accounts linked to Confluence users. Linking and usage act on the accounts of
 * the current thread's authenticated user only.
 */
@Component
public class AccountService {
    private final ActiveObjects activeObjects;
    private final AesService aesService;

    @Autowired
    public AccountService(ActiveObjects activeObjects, AesService aesService) {
        this.activeObjects = activeObjects;
        this.aesService = aesService;
    }

    public List<String> getUserEmails(String userKey) {
        return Arrays.stream(getUserAccounts(userKey)).map(Account::getEmail).collect(Collectors.toList());
    }

    /**
     * The user's accounts, the most recently used first.
     */
    public Account[] getUserAccounts(String userKey) {
        // Newest first, so index 0 is always the most recently used account.
        return activeObjects.find(Account.class, Query.select().where("USER_KEY = ?", userKey).order("LAST_USED DESC"));
    }

    /**
     * Links the account of the ID token to the current user, or updates the user's account with the
     * same subject, and marks it as just used.
     */
    public void persistAccount(AuthCodeExchangeResponse response, IdToken.Payload payload) {
        final String userKey = currentUserKey();
        // Matched on user and subject together, so relinking one Google account updates its row,
        // and two users may each hold a row for the same subject.
        final Account account = findUserAccount(userKey, payload.getSubject())
                .orElseGet(() -> activeObjects.create(Account.class));
        account.setUserKey(userKey);
        account.setSubject(payload.getSubject());
        account.setEmail((String) payload.get("email"));
        // Each link replaces the stored token with a new encryption of the token from this
        // exchange.
        account.setRefreshToken(aesService.encryptWithAes(response.refreshToken));
        account.setLastUsed(new Date());
        account.save();
    }

    public String getRefreshTokenForAccount(Account account) {
        return aesService.decryptWithAes(account.getRefreshToken());
    }

    public void incrementRefreshCount(int id) {
        final Account account = activeObjects.get(Account.class, id);
        account.setRefreshCount(account.getRefreshCount() + 1);
        account.save();
    }

    /**
     * Marks the current user's account with this subject as just used; another user's account with
     * the same subject is left alone.
     */
    public void updateLastUsed(String subject) {
        // An unknown subject, or one linked only by another user, changes nothing.
        findUserAccount(currentUserKey(), subject).ifPresent(account -> {
            account.setLastUsed(new Date());
            account.save();
        });
    }

    private Optional<Account> findUserAccount(String userKey, String subject) {
        // If several rows share user and subject, only the first found is used.
        return Arrays.stream(activeObjects.find(Account.class,
                Query.select().where("USER_KEY = ? AND SUBJECT = ?", userKey, subject))).findFirst();
    }

    /**
     * Needs an authenticated user on this thread; with none, get() gives null and this throws
     * NullPointerException.
     */
    private static String currentUserKey() {
        return AuthenticatedUserThreadLocal.get().getKey().getStringValue();
    }
}

package com.ralnero.confluence.plugin.drive.configuration.credential;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Google OAuth client credentials and API key, read from the global plugin settings on each
 * call, so a changed value takes effect without a restart.
 */
@Component
public class GoogleCredentialService {
    /**
     * The values are stored under these keys, so renaming one loses what was already saved.
     */
    public static final String CLIENT_ID_KEY = "com.ralnero.confluence.plugin.drive.clientId";
    public static final String CLIENT_SECRET_KEY = "com.ralnero.confluence.plugin.drive.clientSecret";
    public static final String API_KEY_KEY = "com.ralnero.confluence.plugin.drive.apiKey";

    private final PluginSettingsFactory pluginSettingsFactory;

    @Autowired
    public GoogleCredentialService(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public String getClientId() {
        return getSetting(CLIENT_ID_KEY);
    }

    public String getClientSecret() {
        return getSetting(CLIENT_SECRET_KEY);
    }

    public String getApiKey() {
        return getSetting(API_KEY_KEY);
    }

    private String getSetting(String key) {
        // An unset key gives null; a stored value that is not a String throws ClassCastException.
        return (String) pluginSettingsFactory.createGlobalSettings().get(key);
    }
}

package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

/**
 * Stand-in for UPM in the host: no licence is installed. Only a test's own call to install puts
 * one in place; nothing in the host or the plugin calls it.
 */
public final class StandInLicenseManager implements PluginLicenseManager {
    private volatile Option<PluginLicense> license = Option.none();

    @Override
    public Option<PluginLicense> getLicense() {
        return license;
    }

    public void install(PluginLicense license) {
        this.license = Option.some(license);
    }
}

/*
 * Declares the Confluence, SAL and plugin-framework host services that this plugin imports, so
 * Atlassian Spring Scanner registers them as beans for injection elsewhere in the plugin, such as
 * the UserManager used by the account REST resource.
 */
package com.ralnero.confluence.plugin.drive.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.plugins.featurediscovery.service.FeatureDiscoveryService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.stereotype.Component;

@Component
public class ComponentImports {
    public ComponentImports(
            @ComponentImport SystemInformationService systemInformationService,
            @ComponentImport LicenseService licenseService,
            @ComponentImport PluginAccessor pluginAccessor,
            @ComponentImport FeatureDiscoveryService featureDiscoveryService,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport RequestFactory requestFactory,
            @ComponentImport ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
            @ComponentImport ActiveObjects activeObjects,
            @ComponentImport BandanaManager bandanaManager,
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport VelocityHelperService velocityHelperService,
            @ComponentImport UserManager userManager,
            @ComponentImport XhtmlContent xhtmlContent) {
    }
}

/*
 * Renders the drive macro by copying its parameters into a Velocity context and filling the
 * drive.vm template. The license check lives in the parent's execute, so executeVerified runs only
 * once that check passes. It takes the default context, adds nine parameters with fallbacks, and
 * passes the map to renderMacro.
 */
package com.ralnero.confluence.plugin.drive.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.ralnero.confluence.plugin.drive.configuration.license.LicenseChecker;
import com.ralnero.confluence.plugin.drive.velocity.DefaultVelocityContextFactory;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DriveMacro extends AbstractMacro {
    private final DefaultVelocityContextFactory defaultVelocityContextFactory;
    private final VelocityHelperService velocityHelperService;

    @Autowired
    public DriveMacro(LicenseChecker licenseChecker,
                      DefaultVelocityContextFactory defaultVelocityContextFactory,
                      VelocityHelperService velocityHelperService) {
        super(licenseChecker);
        this.defaultVelocityContextFactory = defaultVelocityContextFactory;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    protected String executeVerified(Map<String, String> map, String body, ConversionContext conversionContext) {
        final Map<String, Object> contextMap = defaultVelocityContextFactory.getDefaultVelocityContext();
        // Only absent keys take a fallback: a parameter present as an empty string stays empty,
        // and each missing one other than height and width becomes an empty string.
        contextMap.put("url", map.getOrDefault("url", ""));
        contextMap.put("editUrl", map.getOrDefault("editUrl", ""));
        contextMap.put("embedUrl", map.getOrDefault("embedUrl", ""));
        contextMap.put("iconUrl", map.getOrDefault("iconUrl", ""));
        // Without an explicit size the frame is 600px high and spans the full width.
        contextMap.put("height", map.getOrDefault("height", "600px"));
        contextMap.put("width", map.getOrDefault("width", "100%"));
        contextMap.put("fileName", map.getOrDefault("fileName", ""));
        contextMap.put("fileId", map.getOrDefault("fileId", ""));
        contextMap.put("mimeType", map.getOrDefault("mimeType", ""));

        return renderMacro(contextMap);
    }

    private String renderMacro(final Map<String, Object> contextMap) {
        return velocityHelperService.getRenderedTemplate("/templates/drive.vm", contextMap);
    }

    @Override
    public Macro.BodyType getBodyType() {
        // NONE means the macro takes no body, so the body argument is not used.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}

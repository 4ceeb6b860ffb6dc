package com.ralnero.confluence.plugin.drive.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.ralnero.confluence.plugin.drive.configuration.license.LicenseChecker;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for macros that must pass a license check before they run.
 */
public abstract class AbstractMacro implements Macro {
    private final LicenseChecker licenseChecker;

    @Autowired
    public AbstractMacro(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
    }

    /**
     * The result of isVerified is not cached. An unverified license returns the checker's error
     * message as the macro output instead of throwing, so the page still renders.
     */
    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException {
        return licenseChecker.isVerified() ? executeVerified(map, body, conversionContext) : licenseChecker.getLicenseErrorMessage();
    }

    /**
     * This method should be implemented by abstract macro implementations. Should contains all logic for macro evaluation.
     *
     * @param map macro parameters
     * @param body macro body
     * @param conversionContext macro conversion context
     * @return evaluated macro body
     * @throws MacroExecutionException thrown in case of any error during macro execution process
     */
    protected abstract String executeVerified(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException;
}

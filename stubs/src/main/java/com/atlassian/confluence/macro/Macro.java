package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/** Stand-in for Confluence's xhtml Macro: turns a macro's parameters and body into HTML. */
public interface Macro {
    /**
     * Confluence also has BodyType PLAIN_TEXT and RICH_TEXT, and OutputType INLINE.
     */
    enum BodyType { NONE }

    enum OutputType { BLOCK }

    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}

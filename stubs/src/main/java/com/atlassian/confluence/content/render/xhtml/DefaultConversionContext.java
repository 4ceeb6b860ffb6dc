package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

/** Stand-in for Confluence's DefaultConversionContext: a conversion of one page. */
public class DefaultConversionContext implements ConversionContext {
    /**
     * The page context is dropped here, unlike Confluence, which keeps it for getPageContext().
     */
    public DefaultConversionContext(PageContext pageContext) {
    }
}

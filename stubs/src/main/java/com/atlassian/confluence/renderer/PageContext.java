package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

/** Stand-in for Confluence's PageContext: the page that is being rendered (no renderer reads it here). */
public class PageContext {
    /**
     * The entity is dropped, unlike Confluence's PageContext, which keeps it.
     */
    public PageContext(ContentEntityObject entity) {
    }
}

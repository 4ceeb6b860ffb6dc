/*
 * Holds a page's id and body as plain fields. Unlike Confluence's abstract class, it is built
 * directly from both.
 */
package com.atlassian.confluence.core;

import com.atlassian.confluence.renderer.PageContext;

/** Stand-in for Confluence's ContentEntityObject: a page, its id and its storage-format body. */
public class ContentEntityObject {
    private final long id;
    private String body;

    public ContentEntityObject(long id, String body) {
        this.id = id;
        this.body = body;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }
}

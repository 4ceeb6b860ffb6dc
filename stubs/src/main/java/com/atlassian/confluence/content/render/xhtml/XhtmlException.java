package com.atlassian.confluence.content.render.xhtml;

/** Stand-in for Confluence's XhtmlException: storage format that could not be read. */
public class XhtmlException extends Exception {
    public XhtmlException(Throwable cause) {
        super(cause);
    }
}

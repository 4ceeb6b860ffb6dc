package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;

/** Stand-in for Confluence's ContentEvent: an event about a piece of content. */
public abstract class ContentEvent {
    private final ContentEntityObject content;

    protected ContentEvent(ContentEntityObject content) {
        this.content = content;
    }

    public ContentEntityObject getContent() {
        return content;
    }
}

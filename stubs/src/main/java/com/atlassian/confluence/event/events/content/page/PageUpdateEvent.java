package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;

/** Stand-in for Confluence's PageUpdateEvent: a page was updated. */
public class PageUpdateEvent extends ContentEvent {
    public PageUpdateEvent(ContentEntityObject page) {
        super(page);
    }
}

package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;

/** Stand-in for Confluence's PageCreateEvent: a page was created. */
public class PageCreateEvent extends ContentEvent {
    public PageCreateEvent(ContentEntityObject page) {
        super(page);
    }
}

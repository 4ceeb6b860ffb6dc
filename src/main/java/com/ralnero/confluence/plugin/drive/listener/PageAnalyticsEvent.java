/*
 * Reports analytics for a content event, given the event's type as a string.
 */
package com.ralnero.confluence.plugin.drive.listener;

import com.atlassian.confluence.event.events.content.ContentEvent;

public interface PageAnalyticsEvent {
    void handlePageAnalyticsEvent(ContentEvent event, String eventType);
}

/*
 * Forwards Confluence page-create and page-update events to PageAnalyticsEvent, tagging each event
 * with the name of a PageContentEventType constant. Spring calls afterPropertiesSet once the
 * constructor has injected the publisher, and from then on the publisher delivers events to the
 * @EventListener methods. When the context is torn down, destroy removes the bean from the
 * publisher again.
 */
package com.ralnero.confluence.plugin.drive.listener;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.ralnero.confluence.plugin.drive.configuration.analytics.DriveEventData.PageContentEventType;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens for pages being created and updated, and hands each event on to page analytics. It
 * registers itself with the event publisher once built, and unregisters when destroyed.
 */
@Component
public class PageEventListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final PageAnalyticsEvent pageAnalyticsEvent;

    @Autowired
    public PageEventListener(EventPublisher eventPublisher, PageAnalyticsEvent pageAnalyticsEvent) {
        this.eventPublisher = eventPublisher;
        this.pageAnalyticsEvent = pageAnalyticsEvent;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Without this, the publisher would keep the bean and go on calling its handlers after the
        // context closes.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onPageCreated(PageCreateEvent event) {
        // toString of an enum gives its constant name, so the handler receives "CREATED" here and
        // "UPDATED" for updates.
        pageAnalyticsEvent.handlePageAnalyticsEvent(event, PageContentEventType.CREATED.toString());
    }

    @EventListener
    public void onPageUpdated(PageUpdateEvent event) {
        pageAnalyticsEvent.handlePageAnalyticsEvent(event, PageContentEventType.UPDATED.toString());
    }
}

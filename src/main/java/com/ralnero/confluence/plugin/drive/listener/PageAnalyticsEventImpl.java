/*
 * Scans the body of the page behind a content event for drive macros and sends one tracking event
 * per macro found. handlePageAnalyticsEvent walks every macro definition in the body through
 * XhtmlContent and hands each drive macro to sendMacroAnalytics. That method picks a created or
 * updated event name from the event type and sends it with a map of page id, name, type and macro
 * name, plus a DriveEventData from the factory.
 */
package com.ralnero.confluence.plugin.drive.listener;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.google.common.collect.ImmutableMap;
import com.ralnero.analytics.confluence.AnalyticsService;
import com.ralnero.confluence.plugin.drive.configuration.analytics.DriveEventData;
import com.ralnero.confluence.plugin.drive.listener.factory.DriveEventDataFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageAnalyticsEventImpl implements PageAnalyticsEvent {

    private static final String DRIVE_MACRO_UPDATED = "googledrive.macro.updated";
    public static final String DRIVE_MACRO = "drive";
    public static final String DRIVE_MACRO_CREATED = "googledrive.macro.created";
    private final AnalyticsService analyticsService;
    private final XhtmlContent xhtmlContent;
    private final DriveEventDataFactory driveEventDataFactory;

    @Autowired
    public PageAnalyticsEventImpl(AnalyticsService analyticsService,
                                  XhtmlContent xhtmlContent,
                                  DriveEventDataFactory driveEventDataFactory) {
        this.analyticsService = analyticsService;
        this.xhtmlContent = xhtmlContent;
        this.driveEventDataFactory = driveEventDataFactory;
    }

    @Override
    public void handlePageAnalyticsEvent(ContentEvent event, String eventType) {
        ContentEntityObject content = event.getContent();
        try {
            // The callback runs for each macro definition in the stored body, so a page holding
            // two drive macros produces two tracking calls, while macros of other names are
            // ignored.
            xhtmlContent.handleMacroDefinitions(content.getBodyAsString(),
                    new DefaultConversionContext(content.toPageContext()), macroDefinition -> {
                if (DRIVE_MACRO.equals(macroDefinition.getName())) {
                    sendMacroAnalytics(content, eventType, macroDefinition);
                }
            });
        } catch (XhtmlException e) {
            // Do nothing
        }
    }

    public void sendMacroAnalytics(ContentEntityObject content,
                                   String eventType,
                                   MacroDefinition macroDefinition) {
        // eventType must not be null, since equals is called on it; only the exact CREATED string
        // yields googledrive.macro.created, and any other value yields googledrive.macro.updated.
        boolean macroCreated = eventType.equals(DriveEventData.PageContentEventType.CREATED.toString());
        String eventName = macroCreated ? DRIVE_MACRO_CREATED : DRIVE_MACRO_UPDATED;
        // Map keys are the lower-cased strings of the DriveEventData keys, so a key printing as
        // PAGE_ID is sent as page_id.
        analyticsService.sendTracking(eventName, ImmutableMap.<String, String> builder()
                .put(DriveEventData.Keys.PAGE_ID.toString().toLowerCase(), content.getIdAsString())
                .put(DriveEventData.Keys.NAME.toString().toLowerCase(),
                        eventName)
                .put(DriveEventData.Keys.EVENT_TYPE.toString().toLowerCase(),
                        eventType)
                .put(DriveEventData.Keys.MACRO_NAME.toString().toLowerCase(), macroDefinition.getName())
                .build(), driveEventDataFactory.driveEventData()
        );
    }
}

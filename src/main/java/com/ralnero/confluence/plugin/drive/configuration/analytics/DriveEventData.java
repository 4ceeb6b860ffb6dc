package com.ralnero.confluence.plugin.drive.configuration.analytics;

/**
 * The analytics data of the drive macro: the property keys of its tracking events, and the kinds of
 * page change that they report.
 */
public class DriveEventData {
    public enum Keys {
        PAGE_ID,
        NAME,
        EVENT_TYPE,
        MACRO_NAME
    }

    /**
     * The names, passed through toString(), become the event type that page analytics receives.
     */
    public enum PageContentEventType {
        CREATED,
        UPDATED
    }
}

/*
 * Supplies a new DriveEventData on each call, so every tracking call gets its own instance.
 */
package com.ralnero.confluence.plugin.drive.listener.factory;

import com.ralnero.confluence.plugin.drive.configuration.analytics.DriveEventData;

import org.springframework.stereotype.Component;

@Component
public class DriveEventDataFactory {

    public DriveEventData driveEventData() {
        return new DriveEventData();
    }
}

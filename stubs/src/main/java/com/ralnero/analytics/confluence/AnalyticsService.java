package com.ralnero.analytics.confluence;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's analytics library, which sends tracking events to its analytics
 * service. That service cannot be had here, so each event is logged, one line per event.
 */
public class AnalyticsService {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsService.class);

    public void sendTracking(String eventName, Map<String, String> properties, Object eventData) {
        LOG.info("tracking event {} {}", eventName, properties);
    }
}

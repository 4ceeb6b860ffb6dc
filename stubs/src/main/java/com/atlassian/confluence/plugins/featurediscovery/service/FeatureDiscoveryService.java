package com.atlassian.confluence.plugins.featurediscovery.service;

/** Stand-in for Confluence's FeatureDiscoveryService: only imported by the plugin, never called. */
public interface FeatureDiscoveryService {
}

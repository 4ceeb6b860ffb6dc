package com.atlassian.confluence.status.service;

/** Stand-in for Confluence's SystemInformationService: only imported by the plugin, never called. */
public interface SystemInformationService {
}

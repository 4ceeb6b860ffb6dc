package com.atlassian.bandana;

/** Stand-in for Confluence's BandanaManager: only imported by the plugin, never called. */
public interface BandanaManager {
}

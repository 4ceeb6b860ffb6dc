package com.atlassian.plugin;

/** Stand-in for the Atlassian plugin framework's PluginAccessor: only imported by the plugin, never called. */
public interface PluginAccessor {
}

package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Confluence's MacroUtils: the default Velocity context, a new mutable map on each call. */
public final class MacroUtils {
    private MacroUtils() {
    }

    public static Map<String, Object> defaultVelocityContext() {
        // Returns an empty map, unlike Confluence's, which comes filled with the default render
        // objects.
        return new HashMap<>();
    }
}

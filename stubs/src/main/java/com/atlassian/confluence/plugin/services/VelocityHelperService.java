package com.atlassian.confluence.plugin.services;

import java.util.Map;

/** Stand-in for Confluence's VelocityHelperService: renders a template from the classpath. */
public interface VelocityHelperService {
    String getRenderedTemplate(String templatePath, Map<String, Object> contextMap);
}

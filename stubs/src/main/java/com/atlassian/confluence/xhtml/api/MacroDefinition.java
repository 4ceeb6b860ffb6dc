package com.atlassian.confluence.xhtml.api;

import java.util.Map;

/** Stand-in for Confluence's MacroDefinition: a macro of a page, its name and its parameters. */
public class MacroDefinition {
    private final String name;
    private final Map<String, String> parameters;

    public MacroDefinition(String name, Map<String, String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}

package com.atlassian.confluence.xhtml.api;

/** Stand-in for Confluence's MacroDefinitionHandler: called once for each macro of a body. */
public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}

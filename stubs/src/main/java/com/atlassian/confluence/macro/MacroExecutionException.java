package com.atlassian.confluence.macro;

/** Stand-in for Confluence's MacroExecutionException: a macro that could not run. */
public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message) {
        super(message);
    }
}

/*
 * Lists the two grant types, each carrying its wire string in value.
 */
package com.ralnero.confluence.plugin.drive.service.model;

public enum GrantType {
    AUTH_CODE("authorization_code"),
    REFRESH_TOKEN("refresh_token");

    public final String value;

    private GrantType(String value) {
        this.value = value;
    }
}

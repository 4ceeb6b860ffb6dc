package com.atlassian.confluence.content.render.xhtml;

/** Stand-in for Confluence's ConversionContext: what a storage-format conversion runs in. */
public interface ConversionContext {
}

package com.atlassian.sal.api;

/**
 * Stand-in for the host application's properties, as the plug-in imports them from OSGi.
 */
public interface ApplicationProperties {
    String getDisplayName();
}

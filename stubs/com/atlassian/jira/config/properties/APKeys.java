package com.atlassian.jira.config.properties;

/**
 * Stand-in for Jira's setting names.
 */
public final class APKeys {
    public static final String JIRA_BASEURL = "jira.baseurl";

    private APKeys() {
    }
}

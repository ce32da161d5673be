package com.atlassian.jira.config.properties;

/**
 * Stand-in for Jira's settings.
 */
public interface ApplicationProperties {
    String getString(String key);
}

package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

/**
 * Stand-in for Jira's component accessor, which the host hands in: gives the stand-in host's
 * components (see standin.JiraHost).
 */
public final class ComponentAccessor {
    private static final JiraAuthenticationContext AUTHENTICATION_CONTEXT = new JiraAuthenticationContext();

    private ComponentAccessor() {
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return AUTHENTICATION_CONTEXT;
    }

    /**
     * The host's settings are Java system properties, such as jira.baseurl.
     */
    public static ApplicationProperties getApplicationProperties() {
        return System::getProperty;
    }
}

package com.atlassian.jira.user;

/**
 * Stand-in for a Jira user: only its user name.
 */
public interface ApplicationUser {
    String getUsername();
}

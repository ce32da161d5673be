package com.atlassian.jira.plugin.webfragment.model;

/**
 * Stand-in for Jira's helper handed to web-fragment conditions; nothing of it is called.
 */
public class JiraHelper {
}

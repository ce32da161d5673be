package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/**
 * Stand-in for Jira's web-fragment condition: the host shows a web-item only where its condition's
 * shouldDisplay(context) is true.
 */
public abstract class AbstractWebCondition {
    public abstract boolean shouldDisplay(Map<String, Object> context);

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}

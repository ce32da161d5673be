package com.solsalio.jira.ww.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/**
 * Custom condition to check if the user is logged in
 */
public class CustomUserLoggedInCondition extends AbstractWebCondition {

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Get the currently logged-in user
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // Return true if the user is logged in (user is not null)
        return user != null;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // Get the currently logged-in user
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // Return true if the user is logged in (user is not null)
        return user != null;
    }
}

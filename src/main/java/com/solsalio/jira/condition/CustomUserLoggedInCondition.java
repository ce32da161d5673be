/*
 * Web-fragment condition that shows a fragment only while someone is logged in. Both overloads
 * ignore their arguments and ask Jira's authentication context for the current user, so the result
 * depends only on the request's login state.
 */
package com.solsalio.jira.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public class CustomUserLoggedInCondition extends AbstractWebCondition {

    /**
     * Treats any non-null logged-in user as enough, whatever the context map holds.
     */
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return user != null;
    }

    /**
     * The passed-in user is not used; the check reads the authentication context, just as the
     * map-based overload does.
     */
    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() != null;
    }

}

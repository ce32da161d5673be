/*
 * Implements both plugin component interfaces with one object whose name is "myComponent:"
 * followed by the application's display name, read again on each call.
 */
package com.solsalio.jira.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.solsalio.jira.api.MyPluginComponent;

public class MyPluginComponentImpl implements MyPluginComponent, com.solsalio.jira.ww.api.MyPluginComponent
{
    private final ApplicationProperties applicationProperties;

    public MyPluginComponentImpl(final ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
    }

    public String getName()
    {
        return "myComponent:" + applicationProperties.getDisplayName();
    }
}

/*
 * Declares one operation that returns a name as a String, which the plugin configuration exports
 * as an OSGi service.
 */
package com.solsalio.jira.api;

public interface MyPluginComponent
{
    String getName();
}

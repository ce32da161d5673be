/*
 * Contract for a component that reports a name as a string.
 */
package com.solsalio.jira.ww.api;

public interface MyPluginComponent
{
    public String getName();
}

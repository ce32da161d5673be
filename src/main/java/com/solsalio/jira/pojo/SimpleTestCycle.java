package com.solsalio.jira.pojo;

/**
 * Name and project key of a test case or test cycle to create; written as the body of those POSTs.
 */
public class SimpleTestCycle {
    private final String name;
    private final String projectKey;

    public SimpleTestCycle(String name, String projectKey) {
        this.name = name;
        this.projectKey = projectKey;
    }

    public String getName() {
        return name;
    }

    public String getProjectKey() {
        return projectKey;
    }
}

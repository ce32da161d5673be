/*
 * Mutable holder for a test case's project key and case key, plus a status, a comment and an
 * actual start date, each read and written through plain getters and setters.
 */
package com.solsalio.jira.pojo;

public class CaseRequest {
    /**
     * The fields are package-private and have no defaults, so each stays null until its setter
     * runs.
     */
    String status, comment, actualStartDate;
    String projectKey, testCaseKey;

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getTestCaseKey() {
        return testCaseKey;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setTestCaseKey(String testCaseKey) {
        this.testCaseKey = testCaseKey;
    }



    public String getActualStartDate() {
        return actualStartDate;
    }

    public void setActualStartDate(String actualStartDate) {
        this.actualStartDate = actualStartDate;
    }
}

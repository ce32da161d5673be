package com.solsalio.jira.pojo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The result of a step or hook: its status as the report gives it (passed, failed, skipped...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

package com.solsalio.jira.pojo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One step of a scenario, read for its result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Steps {
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}

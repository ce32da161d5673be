package com.solsalio.jira.pojo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A tag of a feature or scenario, such as "@CASE=WW-T1".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tags {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

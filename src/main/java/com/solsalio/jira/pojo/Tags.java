package com.solsalio.jira.pojo;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A tag of a feature or scenario, such as "@CASE=WW-T1". Two tags with the same name are one tag.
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

    @Override
    public boolean equals(Object other) {
        return other instanceof Tags && Objects.equals(name, ((Tags) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}

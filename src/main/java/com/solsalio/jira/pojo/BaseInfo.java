package com.solsalio.jira.pojo;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Fields that a feature and its elements share in a Cucumber JSON report. Fields of the report
 * that no class here holds are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseInfo {
    private String name;
    private String keyword;
    private List<Tags> tags;

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public List<Tags> getTags() {
        return tags;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setTags(List<Tags> tags) {
        this.tags = tags;
    }
}

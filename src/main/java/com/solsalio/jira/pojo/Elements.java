/*
 * Adds to BaseInfo a type string and lists of Steps and After entries; the setters keep the passed
 * list references and the getters return those same lists.
 */
package com.solsalio.jira.pojo;

import java.util.List;

public class Elements extends BaseInfo {
    private String type;
    private List<Steps> steps;
    private List<After> after;

    public String getType() {
        return type;
    }

    public List<Steps> getSteps() {
        return steps;
    }

    public List<After> getAfter() {
        return after;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSteps(List<Steps> steps) {
        this.steps = steps;
    }

    public void setAfter(List<After> after) {
        this.after = after;
    }
}

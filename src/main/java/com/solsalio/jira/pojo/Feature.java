package com.solsalio.jira.pojo;

import java.util.List;

/**
 * One feature of a Cucumber JSON report, with its scenarios and backgrounds as elements.
 */
public class Feature extends BaseInfo {
    private List<Elements> elements;

    public List<Elements> getElements() {
        return elements;
    }

    public void setElements(List<Elements> elements) {
        this.elements = elements;
    }
}

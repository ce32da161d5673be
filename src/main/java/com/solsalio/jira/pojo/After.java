package com.solsalio.jira.pojo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One after hook of a scenario; nothing of it is read, so all its fields are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class After {
}

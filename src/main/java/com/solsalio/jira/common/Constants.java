/*
 * Shared constants for the test-management REST calls and the servlets: endpoint roots, a project
 * key, tag markers, status texts, URL templates and the keys of the settings that hold the account
 * used for REST calls.
 */
package com.solsalio.jira.common;

public class Constants {
	
	public static final String REQ_TYPE_PUT="put";

	// 本地
	public static final String JIRA_BASE_URL = "http://localhost:8080/rest/atm/1.0";
	/**
	 * Host and port without the REST prefix, whereas JIRA_BASE_URL adds "/rest/atm/1.0"; every
	 * endpoint in TestCaseCycleService is built from JIRA_BASE_URL.
	 */
	public static final String JIRA_ROOT_URL = "http://localhost:8080";
	public static final String PROJECT_KEY = "WW";

	public static final String FEATURE_ID="@FEATURE";
	public static final String CASE_ID="@CASE=";
	
	public static final int CASEID_NUM=CASE_ID.length();
	/**
	 * A relative path starting with "/", so it has to be appended to a root that has no trailing
	 * slash.
	 */
	public static final String PROJECT_URL="/rest/tests/1.0/project";
	
	// status
	public static final String PASSED="Pass";
	public static final String PENDING="Blocked";
	public static final String PROCESSING="In Process";
	
	// result
	public static final String SKIPPED="skipped";
	public static final String FAILED="Fail";
	
	public static final String BACKGROUND="background";
	
	// "/testresult/{testResultId}/attachments
	public static final String EC_ATTACHMENTS_URL ="%s/testresult/%s/attachments";
	
	// "/testrun/{testRunKey}/testcase/{testCaseKey}/testresult"; 
	public static final String RESULT_URL="%s/testrun/%s/testcase/%s/testresult";
	
	public static final String SELECTED="on";
	
	/**
	 * getCaseFromJira compares its optional argument with this value, ignoring case, to return the
	 * case's "name" field instead of its "key".
	 */
	public static final String CASE_INFO_NAME="name";
	public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
	public static final String OAUTH_CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";
	public static final String USER_NAME = "admin";
	public static final String PASSWORD = "admin";
	// settings holding the account that pages without a login form use for the REST API
	public static final String USER_NAME_KEY = "atm.username";
	public static final String PASSWORD_KEY = "atm.password";
}

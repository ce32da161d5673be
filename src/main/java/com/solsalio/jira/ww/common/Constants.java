/*
 * Shared string and number constants: status labels, REST path templates filled in with
 * String.format, parsing markers, and the settings keys under which the servlets look up the
 * account used for REST calls.
 */
package com.solsalio.jira.ww.common;

public class Constants
{
    public static final String REQ_TYPE_PUT = "put";

    public final static String PROJECT_KEY = "WW";// Use your own project key
    public final static String FEATURE_ID = "@FEATURE";

    public final static String CASE_ID = "@CASE=";

    public final static int CASEID_NUM = Constants.CASE_ID.length();

    public final static String PROJECT_URL = "/rest/tests/1.0/project";
    public final static String PASSED = "Pass";

    public final static String PENDING = "Blocked";

    public final static String PROCESSING = "In Process";

    public final static String SKIPPED = "skipped";

    public final static String FAILED = "Fail";

    public final static String BACKGROUND = "background";

    /**
     * Takes the base URL and then the test result id, in that order.
     */
    public final static String EC_ATTACHMENTS_URL = "%s/rest/atm/1.0/testresult/%s/attachments";

    public final static String RESULT_URL = "%s/rest/atm/1.0/testrun/%s/testcase/%s/testresult";

    public final static String SELECTED = "on";

    public final static String CASE_INFO_NAME = "name";

    public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    public static final String OAUTH_CLIENT_SECRET =
            "YOUR_OAUTH_CLIENT_SECRET";

    public static final String USER_NAME="admin";
    public static final String PASSWORD="admin";
    // settings holding the account that pages without a login form use for the REST API
    public static final String USER_NAME_KEY="atm.username";
    public static final String PASSWORD_KEY="atm.password";
}

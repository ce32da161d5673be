/*
 * Static helpers that call the test-management REST API under Constants.JIRA_BASE_URL to create
 * test cases and test runs, read them, record results, and search by project. Each helper formats
 * an endpoint, sends the call through HttpRestUtil with the caller's user and password, and reads
 * the JSON reply with one shared ObjectMapper. Failures are printed and turned into empty values
 * instead of being thrown. An empty string or list, or null for the JsonNode methods, is the
 * signal a caller must check for.
 */
package com.solsalio.jira.impl;

import com.solsalio.jira.common.Constants;
import com.solsalio.jira.pojo.CaseRequest;
import com.solsalio.jira.pojo.SimpleTestCycle;
import com.solsalio.jira.util.HttpRestUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class TestCaseCycleService {

	private static final String CASE_CREATE_URL="%s/testcase";
	private static final String CASE_INFO_URL="%s/testcase/%s";
	private static final String CASE_SEARCH_URL="%s/testcase/search?query=%s";
	private static final String CYCLE_SEARCH_URL="%s/testrun/search?query=%s";
	private static final String CYCLE_CREATE_URL="%s/testrun";
	private static final String CYCLE_INFO_URL="%s/testrun/%s";
	private static final String RESULT_URL="%s/testrun/%s/testcase/%s/testresult";
	/**
	 * Shared by all the static methods; Jackson's ObjectMapper can be used from several threads
	 * once it is configured.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Sends the request as JSON to "/testcase" and returns the "key" of the reply; an empty reply
	 * or an IOException while serialising or parsing yields "".
	 */
	public static String createTestCase(SimpleTestCycle request,String user,String pwd) {
		String result="";
		String endpoint=String.format(CASE_CREATE_URL, Constants.JIRA_BASE_URL);
		try {
			String resp=HttpRestUtil.postOrPutJsonRequest(endpoint, objectMapper.writeValueAsString(request), user, pwd);
			if(!StringUtils.isEmpty(resp)) {
				JsonNode jsonNode=objectMapper.readTree(resp);
				result=jsonNode.get("key").asText();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * With no trailing argument, or one other than "name" in any case, this returns the case's
	 * "key". Passing "NAME" returns its "name" field instead.
	 */
	public static String getCaseFromJira(String caseId,String user,String pwd,String... name) {
		String result="";
		String endpoint=String.format(CASE_INFO_URL, Constants.JIRA_BASE_URL,caseId);
		String resp=HttpRestUtil.getJsonRequest(endpoint, user, pwd);
		if(!StringUtils.isEmpty(resp)) {
			try {
				JsonNode jsonNode=objectMapper.readTree(resp);
				if(name !=null && name.length !=0 && !StringUtils.isEmpty(name[0]) && Constants.CASE_INFO_NAME.equalsIgnoreCase(name[0])){
					result=jsonNode.get("name").asText();
				}else {
					// get testcasekey
					result=jsonNode.get("key").asText();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * The returned id is whatever postJson returns. Any exception, not only IOException, is
	 * caught, and the method then returns "".
	 */
	public static String createOneCaseExecResult(CaseRequest request,String testCycleId,String caseId,String user,String pwd) {
		// POST {{host}}/testrun/CAS-EC-17/testcase/CAS-TC-16/testresult
		String endpoint=String.format(RESULT_URL, Constants.JIRA_BASE_URL,testCycleId,caseId);
		String id = "";
		try {
			String content = objectMapper.writeValueAsString(request);
			id=HttpRestUtil.postJson(endpoint, content, user, pwd);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Uses the same result URL as the create call but with PUT, so it targets the result of this
	 * run and case pair. Errors give "" just as they do on create.
	 */
	public static String updateOneCaseExecResult(CaseRequest request,String testCycleId,String caseId,String user,String pwd) {
		String endpoint=String.format(RESULT_URL, Constants.JIRA_BASE_URL,testCycleId,caseId);
		String id = "";
		try {
			id=HttpRestUtil.putJson(endpoint, objectMapper.writeValueAsString(request), user, pwd);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Returns "" when the run could not be fetched or parsed, because the helper below then
	 * returns null.
	 */
	public static String getCaseCycleFromJira(String testCycleId,String user,String pwd) {
		String result="";
		JsonNode node = getTestCycleInfoFromJira(testCycleId, user, pwd);
		if(node !=null) {
			result=node.get("key").asText();
		}
		return result;
	}
	
	/**
	 * findValuesAsText collects every "testCaseKey" field at any depth of the run JSON. Two items
	 * that name the same case therefore give that key twice.
	 */
	public static List<String> getTestCaseKeysFromCycle(String testCycleId,String user,String pwd) {
		List<String> keys = new ArrayList<>();
		JsonNode node = getTestCycleInfoFromJira(testCycleId, user, pwd);
		if(node !=null) {
			keys=node.findValuesAsText("testCaseKey");
		}
		return keys;
	}
	
	/**
	 * Returns null for an empty reply or for unparsable JSON; callers check for null before they
	 * read fields.
	 */
	public static JsonNode getTestCycleInfoFromJira(String testCycleId,String user,String pwd) {
		String endpoint=String.format(CYCLE_INFO_URL, Constants.JIRA_BASE_URL,testCycleId);
		String resp=HttpRestUtil.getJsonRequest(endpoint, user, pwd);
		JsonNode jsonNode = null;
		if(!StringUtils.isEmpty(resp)) {
			try {
				jsonNode=objectMapper.readTree(resp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsonNode;
	}
	
	public static String createTestCycle(SimpleTestCycle request,String user,String pwd) {
		String result="";
		String endpoint=String.format(CYCLE_CREATE_URL, Constants.JIRA_BASE_URL);
		try {
			String resp=HttpRestUtil.postOrPutJsonRequest(endpoint, objectMapper.writeValueAsString(request), user, pwd);
			if(!StringUtils.isEmpty(resp)) {
				JsonNode jsonNode=objectMapper.readTree(resp);
				result=jsonNode.get("key").asText();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * For projectKey WW the query becomes projectKey = "WW" and is URL-encoded as a whole before
	 * it goes into "?query=". Returns null when the reply is empty or cannot be parsed.
	 */
	public static JsonNode searchTestCaseByProjectKey(String projectKey, String user, String pwd) {
		JsonNode jsonNode = null;
		String queryParams = String.format("projectKey = %s", quoteQueryValue(projectKey));
		String endpoint = String.format(CASE_SEARCH_URL, Constants.JIRA_BASE_URL, URLEncoder.encode(queryParams,
				StandardCharsets.UTF_8));
		System.out.println("getTestCycle url " + endpoint);
		String resp = HttpRestUtil.getJsonRequest(endpoint, user, pwd);
		if (!StringUtils.isEmpty(resp)) {
			try {
				jsonNode = objectMapper.readTree(resp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsonNode;
	}
	
	/**
	 * A folder without a leading slash gets one, so "regression" is sent as "/regression". Each
	 * array element becomes "key | name", for example "WW-C1 | Smoke". A non-array reply yields an
	 * empty list, and so does any exception, including one from a null folder.
	 */
	public static List<String> searchTestCycleByProjectKey(String projectKey, String folder, String user, String pwd) {
		try {
			String queryParams = String.format("projectKey = %s AND folder = %s", quoteQueryValue(projectKey),
					quoteQueryValue(folder.startsWith("/") ? folder : "/" + folder));
			String encodedQuery = URLEncoder.encode(queryParams, StandardCharsets.UTF_8);
			String endpoint = String.format(CYCLE_SEARCH_URL, Constants.JIRA_BASE_URL, encodedQuery);
			System.out.println("getTestCycle url " + endpoint);

			String resp = HttpRestUtil.getJsonRequest(endpoint, user, pwd);
			List<String> keys = new ArrayList<>();
			if (!StringUtils.isEmpty(resp)) {
				JsonNode jsonNode = objectMapper.readTree(resp);
				if (jsonNode.isArray()) {
					// each entry is "key | name"
					for (JsonNode node : jsonNode) {
						String key = node.get("key").asText();
						String name = node.get("name").asText();
						keys.add(key + " | " + name);
					}
				}
				return keys;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
	 * again; a"b becomes "a\"b", and null becomes "".
	 */
	private static String quoteQueryValue(String value) {
		String text = value == null ? "" : value;
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}

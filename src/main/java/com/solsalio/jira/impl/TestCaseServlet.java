/*
 * Servlet at "/testcases" that returns a project's test cases as JSON. It rejects anonymous
 * callers with 401 and a blank projectKey with 400. It then searches through TestCaseCycleService
 * using the account stored in the application settings, not the caller's own login. When the
 * search gives nothing, it writes an empty JSON array.
 */
package com.solsalio.jira.impl;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.solsalio.jira.common.Constants;

@MultipartConfig
@WebServlet(value = "/testcases")
public class TestCaseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "User not logged in");
				return;
			}
			String projectKey = req.getParameter("projectKey");
			if (projectKey == null || projectKey.trim().isEmpty()) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Project key is required");
				return;
			}
			// The REST account comes from the settings under USER_NAME_KEY and PASSWORD_KEY; the
			// logged-in user only gates access to this servlet.
			ApplicationProperties settings = ComponentAccessor.getApplicationProperties();
			JsonNode testCases = TestCaseCycleService.searchTestCaseByProjectKey(projectKey,
					settings.getString(Constants.USER_NAME_KEY), settings.getString(Constants.PASSWORD_KEY));
			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			// A null result, caused by an empty reply or a parse failure upstream, is sent as []
			// so clients always receive a JSON array or the service's own JSON.
			if (testCases != null) {
				objectMapper.writeValue(resp.getWriter(), testCases);
			} else {
				objectMapper.writeValue(resp.getWriter(), new ArrayList<>());
			}
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to get test cases");
		}
	}
}

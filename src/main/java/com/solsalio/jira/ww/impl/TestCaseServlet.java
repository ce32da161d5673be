package com.solsalio.jira.ww.impl;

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

import com.solsalio.jira.ww.common.Constants;

@MultipartConfig
@WebServlet("/testcases")
public class TestCaseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String projectKey = req.getParameter("projectKey");

            if (projectKey == null || projectKey.trim().isEmpty()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Project key is required");
                return;
            }

            JsonNode testCases = TestCaseCycleService.searchTestCaseByProjectKey(projectKey, Constants.USER_NAME, Constants.PASSWORD);

            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            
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

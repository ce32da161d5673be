package com.solsalio.jira.ww.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;

@MultipartConfig
@WebServlet("/testcycles")
public class TestCycleServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private String username = "admin";
    private String password = "admin";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String projectKey = req.getParameter("projectKey");

            if (projectKey == null || projectKey.trim().isEmpty()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Project key is required");
                return;
            }

            List<String> cycles = TestCaseCycleService.searchTestCycleByProjectKey(projectKey, "/", username, password);

            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            
            if (cycles != null && !cycles.isEmpty()) {
                objectMapper.writeValue(resp.getWriter(), cycles);
            } else {
                objectMapper.writeValue(resp.getWriter(), new ArrayList<>());
            }
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to get test cycles");
        }
    }
}

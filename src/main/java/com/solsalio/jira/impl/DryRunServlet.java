/*
 * Serves a page for pushing test execution results into Jira through its REST API, and handles the
 * uploads sent from that page. A GET either renders the classpath Velocity template upload.vm with
 * the list of active projects, or, when given testCycle and projectKey parameters, answers in JSON
 * after looking up or creating that cycle. A POST reads a multipart form, checks the fields and
 * the cycle, then routes the uploaded file by type. A CSV goes row by row through
 * processCSVReader, and a JSON list of features goes through processJsonFileStream. A zip is
 * unpacked so its CSV or JSON entries take the same paths, and its other entries become per-case
 * attachments. Form values live in instance fields that doPost resets and the helpers read, and
 * every mapped case status gathers in testCases, which becomes the JSON reply.
 */
package com.solsalio.jira.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.solsalio.jira.common.Constants;
import com.solsalio.jira.pojo.CaseRequest;
import com.solsalio.jira.pojo.Elements;
import com.solsalio.jira.pojo.Feature;
import com.solsalio.jira.pojo.Result;
import com.solsalio.jira.pojo.SimpleTestCycle;
import com.solsalio.jira.pojo.Steps;
import com.solsalio.jira.pojo.Tags;
import com.solsalio.jira.util.HttpRestUtil;
import com.solsalio.jira.util.StringUtils;
import com.solsalio.jira.util.UnifiedDateTimeFormatter;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

@MultipartConfig
@WebServlet("/dryrun")
public class DryRunServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by doGet, doPost and the static processMultiFeature. Jackson mappers can be shared
     * across threads once configured, and this one is never reconfigured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Built in init and used only by doGet to load templates from the classpath.
     */
    private VelocityEngine velocityEngine;

    /**
     * Form values of the POST being handled. doPost clears and refills them before any helper
     * runs, and the helpers read them instead of taking parameters, which is why doPost is
     * synchronized on the servlet instance.
     */
    private String username;
    private String password;
    private String projectKey;
    private String testCycle;
    /**
     * create, attachment and dryRun hold raw checkbox values; getCheckOption turns them into
     * booleans.
     */
    private String create;
    private String attachment;
    private String dryRun;
    /**
     * The last uploaded part whose name ends in .csv, .json or .zip, or null when no part matched.
     */
    private FileItem file;

    /**
     * Canonical status names, in the order compatibleStatus tries them; that order settles inputs
     * that fit several names.
     */
    private List<String> statuses;

    /**
     * Maps each case key to its mapped status. Both parsers fill it for every processed case, dry
     * run or not, and doPost reads it to build the response.
     */
    private Map<String, String> testCases;

    @Override
    public void init() throws ServletException {
        // A mutable copy of the fixed list.
        statuses = new ArrayList<>(List.of("Pass", "Fail", "Blocked", "In Process"));
        // Initialize Velocity
        Properties properties = new Properties();
        // Templates are loaded through the classpath loader, so the path given to getTemplate is
        // resolved against the classpath rather than the file system.
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

        // A failure here is only printed and the servlet still starts; doGet then answers template
        // errors with a 500.
        try {
            velocityEngine = new VelocityEngine(properties);
            velocityEngine.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Get the current user name
    private String getCurrentUserName() {
        // Asks Jira's authentication context for the user of the current request. An empty string,
        // not null, means nobody is logged in, and that is what both handlers test for.
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String userName = "";
        if(currentUser != null){
            userName = currentUser.getUsername();
            System.out.println("Username: " + currentUser.getUsername());
        }
        return userName;
    }

    // Get list of active projects from Jira
    private List<String> getAllProjects(String username, String password) {
        // Queries with the given account; the list goes straight into the template's projects
        // variable.
        return HttpRestUtil.getProjectActive(username, password);
    }

    /**
     * Works in two modes. With non-empty testCycle and projectKey query parameters it is a JSON
     * endpoint that returns the key of an existing cycle or creates one; otherwise it renders the
     * upload page. Both modes run only for a logged-in user.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Check if the user is logged in
        String currentUser = getCurrentUserName();
        // Anonymous requests go to the login page with os_destination set to this URL, so the user
        // comes back here after signing in.
        if (StringUtils.isEmpty(currentUser)) {
            // User is not logged in, redirect to the login page
            String loginUrl = "http://localhost:8080/login.jsp";

            String returnUrl = request.getRequestURL().toString();

            // The full request URL is URL-encoded so that its own query string survives as one
            // parameter value.
            loginUrl += "?os_destination=" + URLEncoder.encode(returnUrl, "UTF-8");

            response.sendRedirect(loginUrl);
            return;
        }

        // the page has no login form: it reads the REST API with the account in the settings
        ApplicationProperties settings = ComponentAccessor.getApplicationProperties();
        // These locals shadow the username and password fields, so doGet leaves the POST state
        // untouched.
        String username = settings.getString(Constants.USER_NAME_KEY);
        String password = settings.getString(Constants.PASSWORD_KEY);
        String ttc = request.getParameter("testCycle");
        String pk = request.getParameter("projectKey");
        // Both parameters must be present; with only one of them the request falls through and
        // renders the page instead.
        if (!StringUtils.isEmpty(ttc) && !StringUtils.isEmpty(pk)) {
            // Set response content type and build response
            response.setContentType("application/json;charset=UTF-8");

            Map<String, Object> jsonResponse = new HashMap<>();

            try {
                // A non-empty key means the cycle name already resolves, so it is reused rather
                // than created a second time and its key is returned with success true.
                String ck = TestCaseCycleService.getCaseCycleFromJira(ttc, username, password);
                if (!StringUtils.isEmpty(ck)) {
                    jsonResponse.put("success", true);
                    jsonResponse.put("testCycle", ck);
                    jsonResponse.put("message", "Test Cycle already exists");
                } else {
                    // The name and project key come straight from the query parameters.
                    SimpleTestCycle tc = new SimpleTestCycle(ttc, pk);
                    String createdTestCycle = TestCaseCycleService.createTestCycle(tc, username, password);

                    if (!StringUtils.isEmpty(createdTestCycle)) {
                        jsonResponse.put("success", true);
                        jsonResponse.put("testCycle", createdTestCycle);
                        jsonResponse.put("message", "Test Cycle created successfully");
                    } else {
                        jsonResponse.put("success", false);
                        jsonResponse.put("message", "Failed to create Test Cycle");
                    }
                }
            } catch (Exception e) {
                // Any exception from the lookup or the create still yields a JSON reply, with
                // success false and the exception message.
                jsonResponse.put("success", false);
                jsonResponse.put("message", "Error creating test cycle: " + e.getMessage());
            }

            // Write JSON response
            objectMapper.writeValue(response.getWriter(), jsonResponse);
            return;
        }

        // Set attributes for Velocity template
        VelocityContext context = new VelocityContext();
        // Fetched on every page load; nothing is cached between requests.
        context.put("projects", getAllProjects(username, password));

        try {
            // The template is rendered into a buffer first, so a merge failure can still be
            // answered with a 500 before any HTML has been written.
            Template template = velocityEngine.getTemplate("/templates/upload.vm");
            StringWriter writer = new StringWriter();
            template.merge(context, writer);

            // Send the rendered template to the client
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(writer.toString());

        } catch (Exception e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Template processing failed");
        }
    }

    /**
     * Handles the upload form, in a fixed order: reset the per-request fields, parse every
     * multipart item into them, validate, then pick a parser by extension. The parsers read the
     * fields and fill testCases, and the response lists each case with its mapped status. Every
     * outcome, errors included, is answered as JSON with a success flag.
     */
    @Override
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Check login status
        String currentUser = getCurrentUserName();
        // Unlike doGet, an anonymous POST gets a JSON error instead of a redirect.
        if (StringUtils.isEmpty(currentUser)) {
            // User is not logged in
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "User not logged in");
            objectMapper.writeValue(response.getWriter(), errorResponse);
            return;
        }

        // Create a StringBuilder to collect error messages
        StringBuilder errorMessage = new StringBuilder();

        // Cleared on every call, so a field missing from this form never keeps its value from a
        // previous upload.
        username = "";
        password = "";
        projectKey = "";
        testCycle = "";
        create = "";
        attachment = "";
        dryRun = "";
        file = null;
        // A fresh map for each request; the parsers guard against null but never receive null
        // here.
        testCases = new HashMap<>();

        try {
            // Parse the HTTP request to extract form data
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            // DiskFileItemFactory keeps small parts in memory and spills larger ones to temporary
            // files. The whole body is read before any field is used.
            List<FileItem> items = upload.parseRequest(request);

            // Stream through items to extract form fields and file
            for (FileItem item : items) {
                if (item.isFormField()) {
                    // Handle form fields
                    switch (item.getFieldName()) {
                        // Field names not listed here are ignored, and a repeated field keeps its
                        // last value.
                        case "username":
                            username = item.getString();
                            System.out.println("username:" + username);
                            break;
                        case "password":
                            password = item.getString();
                            System.out.println("password:******");
                            break;
                        case "projectKey":
                            projectKey = item.getString();
                            System.out.println("projectKey:" + projectKey);
                            break;
                        case "testCycle":
                            testCycle = item.getString();
                            System.out.println("testCycle:" + testCycle);
                            break;
                        case "create":
                            create = item.getString();
                            System.out.println("create:" + create);
                            break;
                        case "attachment":
                            attachment = item.getString();
                            System.out.println("attachment:" + attachment);
                            break;
                        case "dryRun":
                            dryRun = item.getString();
                            System.out.println("dryRun:" + dryRun);
                            break;
                    }
                } else {
                    // Handle file field
                    if (item.getName().endsWith(".csv") || item.getName().endsWith(".json") || item.getName().endsWith(".zip")) {
                        file = item;
                    }
                }
            }

            // Check if the required fields are provided
            if (username == null || username.trim().isEmpty()) {
                errorMessage.append("Username is required.\n");
            }
            if (password == null || password.trim().isEmpty()) {
                errorMessage.append("Password is required.\n");
            }
            if (projectKey == null || projectKey.trim().isEmpty()) {
                errorMessage.append("Project Key is required.\n");
            }
            if (testCycle == null || testCycle.trim().isEmpty()) {
                errorMessage.append("Test Cycle is required.\n");
            }
            if (file == null || file.getSize() <= 0) {
                errorMessage.append("File upload is required.\n");
            }

            // The cycle must already resolve in Jira. An exception from the lookup is swallowed
            // and reported the same way as an unknown cycle.
            if(!StringUtils.isEmpty(testCycle)){
                String key = "";
                try{
                    key = TestCaseCycleService.getCaseCycleFromJira(testCycle, username, password);
                }catch(Exception e){
                    // do nothing
                }
                if(StringUtils.isEmpty(key)){
                    errorMessage.append("Test Cycle not valid.\n");
                }
            }

            // If there are any error messages, return them
            if (errorMessage.length() > 0) {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", errorMessage.toString());
                objectMapper.writeValue(response.getWriter(), errorResponse);
                return;
            }

            // Process the uploaded file
            Map<String, Map<String, String>> results = null;
            // Keeps only the last path segment, since some clients send a full local path as the
            // part name.
            String fileName = new File(file.getName()).getName();

            // Process different file types using streams
            if (fileName.toLowerCase().endsWith(".zip")) {
                // ZipFile needs a file on disk for random access, so the upload stream is copied
                // out first.
                File upFile = HttpRestUtil.copyInputStreamToFile(file.getInputStream(), fileName);
                results = uploadAttachments(upFile);
            } else if (fileName.toLowerCase().endsWith(".csv")) {
                // Top-level CSV and JSON uploads pass no zip and no attachment map, so no
                // attachments are uploaded for them.
                results = processCSVStream(file.getInputStream(), null, null);
            } else if (fileName.toLowerCase().endsWith(".json")) {
                results = processJsonFileStream(file.getInputStream(), null, null, fileName);
            } else {
                System.out.println("unsupports file type:" + fileName);
                errorMessage.append("unsupports file type:"+fileName);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", errorMessage.toString());
                objectMapper.writeValue(response.getWriter(), errorResponse);
                return;
            }

            // Set response content type
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            // Build response based on results
            if (results != null && !results.isEmpty()) {
                Map<String, Object> successResponse = new HashMap<>();

                // Convert Map<String, Map<String, String>> to Map<String, String>
                Map<String, String> simplifiedResults = new HashMap<>();
                // Only the status recorded in testCases is returned, not the run ids or attachment
                // names held in results. For example, results {ABC-1: {r9: null}} with testCases
                // {ABC-1: Pass} yields testCases {ABC-1: Pass}.
                for (Map.Entry<String, Map<String, String>> entry : results.entrySet()) {
                    String testCase = entry.getKey();
                    String status = testCases.get(testCase);
                    if(status!=null){
                        simplifiedResults.put(testCase, status);
                    }
                }

                successResponse.put("success", true);
                successResponse.put("testCases", simplifiedResults);
                objectMapper.writeValue(response.getWriter(), successResponse);
            } else {
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "No test cases found or processing failed");
                objectMapper.writeValue(response.getWriter(), errorResponse);
            }

        } catch (Exception e) {
            // Failures from parsing the form, copying the zip or the JSON readers end up here; the
            // CSV reader catches its own errors.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Error processing request: " + e.getMessage());
            objectMapper.writeValue(response.getWriter(), errorResponse);
        }
    }



    /**
     * Wraps the stream in a comma-separated opencsv reader and delegates to processCSVReader.
     * Closing the reader in try-with-resources also closes the given stream, including a zip entry
     * stream.
     */
    private Map<String, Map<String, String>> processCSVStream(InputStream csvFile,
                                                              Map<String, List<ZipEntry>> caseAttachmentMap,
                                                              ZipFile zip) throws IOException {
        // Use an InputStreamReader to read the input stream
        CSVParser parser = new CSVParserBuilder()
                .withSeparator(',')
                .withIgnoreQuotations(false)
                .build();

        try (CSVReader reader = new CSVReaderBuilder(new InputStreamReader(csvFile))
                .withCSVParser(parser)
                .build()) {
            return processCSVReader(reader, parser, caseAttachmentMap, zip);
        }
    }

    /**
     * The first row is the header, and columns are found by name, ignoring case and surrounding
     * spaces, so their order in the file does not matter. Each data row records its mapped status
     * in testCases. Unless this is a dry run, it posts an execution result for cases already in
     * the cycle and can then upload that case's zip attachments to the new run. Returns a map from
     * case key to a map of run id to attachment name, with an empty map for cases that were not
     * posted.
     */
    private Map<String, Map<String, String>> processCSVReader(CSVReader reader, CSVParser parser,
                                                             Map<String, List<ZipEntry>> caseAttachmentMap,
                                                             ZipFile zip) {
        String runIdString = "";
        Map<String, Map<String, String>> result = new HashMap<>();
        try {
            // Read the header line to locate the columns.
            String[] nextLine = reader.readNext();
            // -1 marks a header that was not found.
            int caseIdIndex = -1, statusIndex = -1, titleIndex=-1, descIndex=-1, execTimeIndex=-1, attachNameIndex=-1;
            for(int i=0; i<nextLine.length; i++) {
                if("CASE ID".equalsIgnoreCase(nextLine[i].trim())) {
                    caseIdIndex = i;
                } else if("Execution Status".equalsIgnoreCase(nextLine[i].trim())) {
                    statusIndex = i;
                } else if ("Title".equalsIgnoreCase(nextLine[i].trim())) {
                    titleIndex = i;
                } else if ("Description".equalsIgnoreCase(nextLine[i].trim())) {
                    descIndex = i;
                } else if ("Execution Time".equalsIgnoreCase(nextLine[i].trim())) {
                    execTimeIndex = i;
                } else if ("Attachment Name".equalsIgnoreCase(nextLine[i].trim())) {
                    attachNameIndex = i;
                }
            }

            // Read the data lines, stopping at the first line with fewer than two fields
            while ((nextLine = reader.readNext()) != null && nextLine.length >= 2) {
                // All six headers must be present; if any is missing, every row is skipped and the
                // result stays empty. A row shorter than the highest column index throws, and the
                // generic catch returns the partial result built so far.
                if(caseIdIndex>=0 && statusIndex>=0 && titleIndex>=0 && descIndex>=0 && execTimeIndex>=0 && attachNameIndex>=0) {
                    Map<String, String> tcf = new HashMap<>();
                    String caseId = nextLine[caseIdIndex], status = nextLine[statusIndex], title = nextLine[titleIndex],
                            desc=nextLine[descIndex], execTime=nextLine[execTimeIndex], attachName=nextLine[attachNameIndex];
                    System.out.println("read csv line : caseId: "+caseId+",status: "+status +" title: "+title+ " desc :"+desc+" exec time:"+ execTime+" attach name: "+ attachName);

                    // test cycle not exists, create new one.
                    if(StringUtils.isEmpty(testCycle) && !getCheckOption(create) && !getCheckOption(dryRun)) {
                        SimpleTestCycle tc = new SimpleTestCycle(projectKey+"-C"+System.currentTimeMillis(), projectKey);
                        testCycle = TestCaseCycleService.createTestCycle(tc, username, password);
                        if(StringUtils.isEmpty(testCycle)) {
                            System.out.println("crate test cycle fail!");
                        }
                    }

                    CaseRequest request = new CaseRequest();

                    // For example, Passed becomes Pass, while unknown text such as skipped becomes
                    // an empty status.
                    String statusResult = compatibleStatus(status);

                    request.setComment(desc);
                    request.setStatus(statusResult);
                    request.setTestCaseKey(caseId);
                    request.setProjectKey(projectKey);
                    // An empty cell leaves the start date unset.
                    if(!StringUtils.isEmpty(execTime)) {
                        request.setActualStartDate(UnifiedDateTimeFormatter.unifyDateTimeFormat(execTime.trim()));
                    }
                    // Recorded before the cycle check, so dry runs and cases missing from the
                    // cycle still appear in the response.
                    if(testCases!=null){
                        testCases.put(caseId, statusResult);
                    }
                    // The cycle's case keys are fetched again for every row. The result is posted
                    // only when the row's key is among them and dry run is off.
                    List<String> keys = TestCaseCycleService.getTestCaseKeysFromCycle(testCycle, username, password);
                    if(keys!=null&&keys.size()>0&&keys.contains(caseId) && !getCheckOption(dryRun)){
                        runIdString = TestCaseCycleService.createOneCaseExecResult(request, testCycle, caseId, username, password);
                        // Marks the run with no file; the entry is replaced below when attachments
                        // are uploaded.
                        tcf.put(runIdString, null);

                        // Attachments need a run id, the attachment box ticked and a zip, so a
                        // plain CSV upload never uploads files.
                        if(!StringUtils.isEmpty(runIdString) && getCheckOption(attachment) && !getCheckOption(dryRun) && (caseAttachmentMap!=null && zip!=null)) {
                            System.out.println("run id "+runIdString);
                            List<ZipEntry> aEntries = caseAttachmentMap.get(caseId);
                            if(aEntries!=null) {
                                System.out.println("also upload attachments for case "+caseId);
                                try {
                                    // On success the map becomes run id to the last uploaded file
                                    // name. On failure the earlier run id entry is kept.
                                    tcf = uploadAttachments(runIdString, aEntries, zip);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A later row with the same case key overwrites the earlier entry here and in
                    // testCases.
                    result.put(caseId, tcf);
                }
            }
        } catch (CsvValidationException e) {
            // Handle the exception
            System.out.println(e.getMessage());
            // Read errors are printed, and the rows processed so far are still returned.
            e.printStackTrace();
        }catch (Exception e) {
            // Handle the exception
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps free text to one of the names in statuses. For each name in order it tries an exact
     * match, then whether the name starts with or contains the input, then whether the input
     * starts with or contains the name, all ignoring case and surrounding spaces. Traces: failed
     * skips Pass and matches Fail because failed starts with fail; in matches In Process; a lone a
     * matches Pass; skipped matches nothing and returns an empty string, as do null and empty
     * input.
     */
    private String compatibleStatus(String status) {
        String result = "";
        if(StringUtils.isEmpty(status)) {
            return result;
        }

        for(String s:statuses) {
            if(s.trim().toLowerCase().equalsIgnoreCase(status.trim())) {
                result = s;
                break;
            } else if(s.trim().toLowerCase().startsWith(status.trim().toLowerCase())) {
                result = s;
                break;
            } else if(s.trim().toLowerCase().contains(status.trim().toLowerCase())) {
                result = s;
                break;
            } else if(status.trim().toLowerCase().startsWith(s.trim().toLowerCase())) {
                result = s;
                break;
            } else if(status.trim().toLowerCase().contains(s.trim().toLowerCase())) {
                result = s;
                break;
            }
        }
        return result;
    }

    /**
     * Sorts zip entries into CSV files, JSON files and, when the attachment field is on,
     * everything else, grouped by base name as attachments for the case of that name. If any CSV
     * entry exists, only the CSV entries are processed and the JSON entries are ignored; otherwise
     * every JSON entry is processed. The ZipFile stays open until processing returns, because the
     * parsers read attachment entries from it.
     */
    private Map<String, Map<String, String>> uploadAttachments(File zipFile) throws Exception {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Map<String, List<ZipEntry>> caseAttachmentMap = new HashMap<>();
            List<ZipEntry> csvEntries = new ArrayList<>();
            List<ZipEntry> jsonEntries = new ArrayList<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String fileNameStr = entry.getName().toLowerCase();
                // Strips any folder path, with either kind of slash, and the last extension:
                // evidence/ABC-12.png gives ABC-12, and a/ABC-12.tar.gz gives ABC-12.tar.
                String caseId = entry.getName().replaceAll(".*/|.*\\\\|\\.[^.]+$",""); //NOSONAR
                System.out.println("caseid:"+caseId);
                if(!entry.isDirectory() && fileNameStr.endsWith(".json")) {
                    jsonEntries.add(entry);
                } else if(!entry.isDirectory() && fileNameStr.endsWith(".csv")) {
                    csvEntries.add(entry);
                } else if(!StringUtils.isEmpty(attachment) && "on".equalsIgnoreCase(attachment) && caseAttachmentMap!=null) {
                    List<ZipEntry> otherEntries = caseAttachmentMap.get(caseId);
                    if(otherEntries==null) {
                        otherEntries = new ArrayList<>();
                    }
                    otherEntries.add(entry);
                    caseAttachmentMap.put(caseId, otherEntries);
                }
            }

            // no test cycle given: create one when the create option is on.
            if(StringUtils.isEmpty(testCycle.trim()) && "on".equalsIgnoreCase(create)) {
                SimpleTestCycle tc = new SimpleTestCycle(projectKey+"_C"+System.currentTimeMillis(), projectKey);
                String id = TestCaseCycleService.createTestCase(tc, username, password);
                if(StringUtils.isEmpty(id)) {
                    System.out.println("create test cyle fail!");
                }
            }

            // CSV entries take priority over JSON entries.
            if(csvEntries!=null && csvEntries.size()>0) {
                return processZipCsvFile(zip, csvEntries, caseAttachmentMap);
            } else {
                return processZipJsonFiles(zip, caseAttachmentMap, jsonEntries);
            }
        }
    }

    /**
     * Runs each CSV entry through processCSVStream with the shared attachment map and merges the
     * results, so a case key in a later CSV replaces the earlier one. An exception stops the
     * remaining entries but keeps what has been merged.
     */
    private Map<String, Map<String, String>> processZipCsvFile(ZipFile zip, List<ZipEntry> csvEntries,
                                                               Map<String, List<ZipEntry>> caseAttachmentMap) {
        Map<String, Map<String, String>> res = new HashMap<>();
        try {
            for(ZipEntry entry: csvEntries) {
                Map<String, Map<String, String>> temp = processCSVStream(zip.getInputStream(entry), caseAttachmentMap, zip);
                if(temp!=null && temp.size()>0) {
                    for(String key:temp.keySet()) {
                        res.put(key,temp.get(key));
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads a JSON list of features and turns each scenario into one case result. Background
     * elements are set aside, and the case key comes from a case tag or else the file's base name.
     * A test case may be created, and the status is derived from the steps. Like the CSV path, it
     * records every status in testCases and posts only to cases already in the cycle when dry run
     * is off.
     */
    private Map<String, Map<String, String>> processJsonFileStream(InputStream json,
                                                                   Map<String, List<ZipEntry>> caseAttachmentMap,
                                                                   ZipFile zip, String fileName) throws Exception {
        // caseId:run id
        Map<String, Map<String, String>> c2rf = new HashMap<>();
        List<Feature> features = processMultiFeature(json);
        for (Feature feature : features) {
            List<Elements> elements = feature.getElements();
            if (elements == null) {
                continue;
            }
            List<Tags> featureTags = feature.getTags();
            Elements backgroundElements = null;
            for (Elements element : elements) {
                // Each scenario's entry starts with its name under the name key; a posted run adds
                // run id mapped to null.
                Map<String,String> run = new HashMap<>();
                String runIdString = "";
                run.put("name", element.getName());
                String statusResult = "Pass";
                // Background elements are not cases and are skipped here; an empty name is filled
                // from the keyword first.
                if (Constants.BACKGROUND.equalsIgnoreCase(element.getType())) {

                    // take the keyword in case the name is empty
                    if (StringUtils.isEmpty(element.getName())) {
                        element.setName(element.getKeyword());
                    }
                    backgroundElements = element;
                    continue;
                }

                // @case=xxx or filename as caseid
                String caseId = getCaseInfoForOneScenario(featureTags, element);
                if(StringUtils.isEmpty(caseId)) {
                    // Fallback example: reports/ABC-7.json gives ABC-7, so every untagged scenario
                    // in that file shares one key and the last one wins in the map.
                    caseId = fileName.replaceAll(".*/|.*\\\\|\\.[^.]+$", "");
                }
                System.out.println("exist caseid:"+caseId);
                String jiraCaseId = TestCaseCycleService.getCaseFromJira(caseId, username, password);
                Boolean caseIdExist = false;
                // A test case is created only when none is found, create is ticked and this is not
                // a dry run. The new key then replaces caseId for the rest of this scenario.
                if(StringUtils.isEmpty(jiraCaseId) && this.getCheckOption(create) && !this.getCheckOption(dryRun)) {
                    SimpleTestCycle stc = new SimpleTestCycle(caseId, projectKey);
                    caseId = TestCaseCycleService.createTestCase(stc, username, password);
                    System.out.println("create caseid:"+caseId);
                } else {
                    caseIdExist = true;
                }
                int passedCount = 0;
                // The status starts as Fail and becomes Pass only when every step passed; a
                // Blocked step ends the scan and keeps Blocked. Steps without a result count as
                // not passed. For example, passed, passed, failed gives 2 of 3 and stays Fail,
                // while an empty step list gives 0 of 0 and counts as Pass.
                statusResult = "Fail";
                List<Steps> steps = element.getSteps();
                // A scenario without steps gets no status and no entry in the result.
                if (steps == null) {
                    continue;
                }

                for (Steps step : steps) {
                    Result result = step.getResult();
                    if (result == null) {
                        continue;
                    }
                    String statusString = compatibleStatus(result.getStatus());

                    if("Pass".equalsIgnoreCase(statusString)) {
                        passedCount++;
                    } else if("Blocked".equalsIgnoreCase(statusString)) {
                        statusResult = "Blocked";
                        break;
                    }
                }
                if (passedCount == steps.size()) {
                    statusResult = "Pass";
                }
                System.out.println(statusResult);
                CaseRequest request = new CaseRequest();
                // The comment names the account taken from the form.
                request.setComment("updated by wabi robot,executed by user: "+username);
                request.setStatus(statusResult);
                request.setProjectKey(projectKey);
                request.setTestCaseKey(caseId);
                if(testCases!=null){
                    testCases.put(caseId, statusResult);
                }
                // As in the CSV path, the cycle keys are fetched for each scenario, and the result
                // is posted only for a listed case outside dry run.
                List<String> keys = TestCaseCycleService.getTestCaseKeysFromCycle(testCycle, username, password);
                if(keys!=null&&keys.size()>0&& !this.getCheckOption(dryRun) && keys.contains(caseId)){
                    runIdString = TestCaseCycleService.createOneCaseExecResult(request, testCycle, jiraCaseId, username, password);
                    System.out.println("run id: "+runIdString);
                    run.put(runIdString, null);
                }

                if(!StringUtils.isEmpty(runIdString) && this.getCheckOption(attachment) && !this.getCheckOption(dryRun) && (caseAttachmentMap!=null && zip!=null)) {
                    // Attachments are looked up by the case key, which is matched against zip
                    // entry base names.
                    List<ZipEntry> aEntries = caseAttachmentMap.get(caseId);
                    if(aEntries!=null) {
                        System.out.println("also upload attachments for case "+caseId);
                        // The upload map replaces run, so the name entry is dropped from it.
                        run = uploadAttachments(runIdString, aEntries, zip);
                    }
                }
                c2rf.put(caseId, run);
            }
        }
        return c2rf;
    }

    /**
     * A checkbox without a value attribute submits on when ticked and nothing when not. So null,
     * empty or any other value reads as false, and case and surrounding spaces are ignored.
     */
    private boolean getCheckOption(String option) {
        boolean flag = false;
        if(!StringUtils.isEmpty(option) && "on".equalsIgnoreCase(option.trim())) {
            flag = true;
        }
        return flag;
    }

    /**
     * Feeds each JSON entry to processJsonFileStream with the entry name as the fallback case key,
     * merging results so that a later entry wins on a repeated key. Unlike the CSV variant, an
     * exception propagates to doPost.
     */
    private Map<String, Map<String, String>> processZipJsonFiles(ZipFile zip, Map<String, List<ZipEntry>> caseAttachmentMap, List<ZipEntry> jsonEntries) throws Exception {
        Map<String, Map<String, String>> res = new HashMap<>();
        int totalFiles = jsonEntries.size();
        for(int i=0; i<totalFiles; i++) {
            ZipEntry entry = jsonEntries.get(i);
            // Each entry stream is closed before the next one is opened.
            try (InputStream is = zip.getInputStream(entry)) {
                Map<String, Map<String, String>> temp = processJsonFileStream(is, caseAttachmentMap, zip, entry.getName());
                if(temp!=null && temp.size()>0) {
                    for(String key:temp.keySet()) {
                        res.put(key, temp.get(key));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Posts each entry to the run's attachment endpoint, streaming straight from the zip. The
     * returned map has a single key, the run id, whose value ends as the last uploaded entry name;
     * the map is empty when the list is empty. An upload failure stops the loop and propagates.
     */
    private Map<String,String> uploadAttachments(String runIdString, List<ZipEntry> aEntries, ZipFile zip) throws Exception {
        String endpoint= String.format(Constants.EC_ATTACHMENTS_URL, Constants.JIRA_BASE_URL, runIdString);
        Map<String,String> runId2File  = new HashMap<>();
        for(ZipEntry entry: aEntries) {
            try (InputStream is = zip.getInputStream(entry)) {
                System.out.println("add attachment "+entry.getName() + " on test case execution :"+runIdString);
                uploadAttachmentToEndPoint(endpoint,is,entry.getName());
                runId2File.put(runIdString,entry.getName());
            }
        }
        return runId2File;
    }

    private void uploadAttachmentToEndPoint(String endpoint, InputStream attachment, String fileName) throws Exception {
        System.out.println("upload file "+fileName+" to "+endpoint);
        // Authenticates with the account from the form, not the one in the application settings.
        HttpRestUtil.uploadFileStream(endpoint, attachment, fileName, username, password);
    }

    // for one test scenario, it could have multiple case id, but we only want only one.
    // so, append the case id before scenario with format @case=xxx to locate it
    public static String getCaseInfoForOneScenario(List<Tags> featureTags, Elements element) {
        // Scenario tags come before feature tags, so a case tag on the scenario wins over one on
        // the feature.
        List<Tags> tagList = getAllTagsForOneScenario(featureTags, element);
        String caseId = null;
        for(Tags tags : tagList) {
            String tagString = tags.getName();
            // Tag names are upper-cased for the prefix checks, but the key is cut from the
            // original name, so it keeps its case.
            if(tagString == null || tagString.toUpperCase().startsWith(Constants.FEATURE_ID)) {
                System.out.println("ignore the tag[{}]"+tagString);
                continue;
            }

            if(tagString.toUpperCase().startsWith(Constants.CASE_ID)) {
                // Takes everything after the first CASEID_NUM characters as the key. The first tag
                // that yields a non-empty key ends the search, and null is returned when no tag
                // does.
                caseId = tagString.substring(Constants.CASEID_NUM);
            }
            if(!StringUtils.isEmpty(caseId)) {
                break;
            }
        }
        return caseId;
    }

    public static List<Tags> getAllTagsForOneScenario(List<Tags> featureTags, Elements element) {
        // Scenario tags are added first, then feature tags, each only once.
        List<Tags> scenarioTags = element.getTags();
        List<Tags> result = new ArrayList<>();
        if (scenarioTags != null) {
            addTagToListOnlyOneTime(result, scenarioTags);
        }

        if (featureTags != null){
            addTagToListOnlyOneTime(result, featureTags);
        }

        return result;
    }

    public static void addTagToListOnlyOneTime(List<Tags> resultList,
                                               List<Tags> incomingList) {
        // Duplicates are found with List.contains, so whether two tags count as the same depends
        // on Tags.equals; the first occurrence keeps its place.
        for (Tags tag : incomingList) {
            if(resultList.contains(tag)){
                System.out.println("The tag "+tag.getName()+" already existing in the result list,ignore to add it");
            } else {
                resultList.add(tag);
            }
        }
    }

    public static List<Feature> processMultiFeature(InputStream input) throws IOException {
        System.out.println("====start to process file =====");
        long start = System.currentTimeMillis();
        List<Feature> features = new ArrayList<>();
        try {
            // Parses the whole stream as a JSON array of features. A parse error is printed and an
            // empty list is returned, so a malformed report leads to an empty result rather than
            // an exception.
            features = objectMapper.readValue(input,
                    new TypeReference<List<Feature>>() {
                    });
        } catch (Exception e) {
            System.out.println("" + e);
        }

        long end = System.currentTimeMillis();
        System.out.println("process json file cost [{}]" + (end - start));
        return features;
    }

}

/*
 * Keeps every test case, test run and test result in the three public maps of one servlet
 * instance, so all data is gone when the process ends, unlike the real server, which stores it;
 * service is synchronized, so requests are handled one at a time.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in: a small working in-memory replacement of the test-management REST server
 * (/rest/atm/1.0) and of Jira's project list (/rest/tests/1.0/project), which can't be had here.
 * Mounted at /rest/* by standin.JiraHost. Every request needs HTTP Basic credentials (any).
 */
public class AtmRestServer extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final ObjectMapper JSON = new ObjectMapper();
    // one term of a search query: name = "quoted value" or name = value
    private static final Pattern QUERY_TERM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s\"]+))");
    private static final Pattern RESULT_PATH = Pattern.compile("/atm/1.0/testrun/([^/]+)/testcase/([^/]+)/testresult");
    private static final Pattern ATTACHMENT_PATH = Pattern.compile("/atm/1.0/testresult/([^/]+)/attachments");
    private static final Pattern ITEM_PATH = Pattern.compile("/atm/1.0/(testcase|testrun)(?:/([^/]+))?");

    private final List<String> projects;
    /** Test cases and test runs (cycles) by key; test results by id, oldest first. */
    public final Map<String, ObjectNode> testCases = new LinkedHashMap<>();
    public final Map<String, ObjectNode> testRuns = new LinkedHashMap<>();
    public final Map<String, ObjectNode> testResults = new LinkedHashMap<>();

    public AtmRestServer(List<String> projects) {
        this.projects = projects;
    }

    @Override
    protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String method = req.getMethod();
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        Matcher m;
        Object answer = null;
        int status = HttpServletResponse.SC_OK;
        if ("GET".equals(method) && "/tests/1.0/project".equals(path)) {
            List<Map<String, String>> list = new ArrayList<>();
            projects.forEach(key -> list.add(Map.of("key", key, "name", key)));
            answer = list;
        } else if ((m = RESULT_PATH.matcher(path)).matches() && ("POST".equals(method) || "PUT".equals(method))) {
            answer = saveResult(method, m.group(1), m.group(2), readBody(req));
            status = "POST".equals(method) ? HttpServletResponse.SC_CREATED : status;
        } else if ((m = ATTACHMENT_PATH.matcher(path)).matches() && "POST".equals(method)) {
            answer = saveAttachments(m.group(1), req);
            status = HttpServletResponse.SC_CREATED;
        } else if ((m = ITEM_PATH.matcher(path)).matches()) {
            Map<String, ObjectNode> store = "testcase".equals(m.group(1)) ? testCases : testRuns;
            if ("GET".equals(method) && "search".equals(m.group(2))) {
                answer = search(store, req.getParameter("query"));
            } else if ("GET".equals(method) && m.group(2) != null) {
                answer = store.containsKey(m.group(2)) ? view(store.get(m.group(2))) : null;
            } else if ("POST".equals(method) && m.group(2) == null) {
                answer = create(store, readBody(req));
                status = HttpServletResponse.SC_CREATED;
            }
        }
        if (answer == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(resp.getWriter(), answer);
    }

    private static ObjectNode readBody(HttpServletRequest req) throws IOException {
        JsonNode body = JSON.readTree(req.getInputStream());
        return body instanceof ObjectNode ? (ObjectNode) body : JSON.createObjectNode();
    }

    private Map<String, String> create(Map<String, ObjectNode> store, ObjectNode body) {
        boolean isCase = store == testCases;
        String key = body.path("projectKey").asText() + (isCase ? "-T" : "-R") + (store.size() + 1);
        body.put("key", key);
        store.put(key, body);
        System.out.println("ATM: created " + (isCase ? "test case " : "test cycle ") + key + " \"" + body.path("name").asText() + "\"");
        return Map.of("key", key);
    }

    /** A test run lists its items, each with the status of its case's latest result in the run. */
    private ObjectNode view(ObjectNode item) {
        ObjectNode copy = JSON.valueToTree(item);
        for (JsonNode runItem : copy.path("items")) {
            ObjectNode latest = latestResult(item.path("key").asText(), runItem.path("testCaseKey").asText());
            if (latest != null) {
                ((ObjectNode) runItem).put("status", latest.path("status").asText());
            }
        }
        return copy;
    }

    /** Terms of the query that name a field (projectKey, folder...) must match it; folder defaults to "/". */
    private List<ObjectNode> search(Map<String, ObjectNode> store, String query) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode item : store.values()) {
            boolean matches = true;
            Matcher term = QUERY_TERM.matcher(query == null ? "" : query);
            while (term.find()) {
                String value = term.group(2) != null ? term.group(2).replaceAll("\\\\(.)", "$1") : term.group(3);
                String field = item.path(term.group(1)).asText();
                if (field.isEmpty() && "folder".equals(term.group(1))) {
                    field = "/";
                }
                matches &= value.equals(field);
            }
            if (matches) {
                found.add(view(item));
            }
        }
        return found;
    }

    /** The case's latest result in the run, or null. */
    public ObjectNode latestResult(String runKey, String caseKey) {
        ObjectNode latest = null;
        for (ObjectNode result : testResults.values()) {
            if (runKey.equals(result.path("testRunKey").asText()) && caseKey.equals(result.path("testCaseKey").asText())) {
                latest = result;
            }
        }
        return latest;
    }

    /** POST records a new result of the case in the run; PUT changes the latest one. */
    private Map<String, Integer> saveResult(String method, String runKey, String caseKey, ObjectNode body) {
        ObjectNode run = testRuns.get(runKey);
        if (run == null || !testCases.containsKey(caseKey)) {
            return null;
        }
        ObjectNode result;
        if ("PUT".equals(method)) {
            result = latestResult(runKey, caseKey);
            if (result == null) {
                return null;
            }
            result.putAll(body);
        } else {
            result = body;
            result.put("id", testResults.size() + 1);
            testResults.put(result.path("id").asText(), result);
            if (!run.path("items").findValuesAsText("testCaseKey").contains(caseKey)) {
                array(run, "items").addObject().put("testCaseKey", caseKey);
            }
        }
        System.out.println("ATM: " + ("PUT".equals(method) ? "updated" : "created") + " test result " + result.path("id").asText()
                + " of " + caseKey + " in " + runKey + ": " + body.path("status").asText());
        result.put("testRunKey", runKey);
        result.put("testCaseKey", caseKey);
        return Map.of("id", result.path("id").asInt());
    }

    /** The node's array field, added empty when it has none. */
    private static ArrayNode array(ObjectNode node, String field) {
        return node.has(field) ? (ArrayNode) node.get(field) : node.putArray(field);
    }

    private Map<String, String> saveAttachments(String resultId, HttpServletRequest req) throws IOException {
        ObjectNode result = testResults.get(resultId);
        if (result == null) {
            return null;
        }
        try {
            // Only each file's name and size are kept and the uploaded bytes are dropped, while
            // the real server stores the attachment; parts under any field name but file are
            // skipped.
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req)) {
                if ("file".equals(item.getFieldName()) && !item.isFormField()) {
                    ObjectNode attachment = array(result, "attachments").addObject();
                    attachment.put("fileName", item.getName());
                    attachment.put("size", item.getSize());
                    System.out.println("ATM: attached " + item.getName() + " (" + item.getSize() + " bytes) to test result " + resultId);
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e);
        }
        return Map.of("id", resultId);
    }
}

/*
 * Tests CSV and zip uploads through the submit and dryrun servlets, and TestCaseCycleService's
 * create and update of one case's result, against the host that Host.rest() starts once. The
 * helpers are the usual setup. newCase creates a case in project WW. cycleWith posts a test run
 * holding the given cases and returns its key. form builds the upload fields, signed in as admin
 * with each option switched "on". Each test uses fresh cases and cycles, and compares store sizes
 * before and after, because the store is shared by all test classes in the run.
 */
package com.solsalio.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsalio.jira.common.Constants;
import com.solsalio.jira.impl.TestCaseCycleService;
import com.solsalio.jira.pojo.CaseRequest;
import com.solsalio.jira.pojo.SimpleTestCycle;
import com.solsalio.jira.util.HttpRestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Six columns. csvLackingRequiredColumnRecordsNothing drops the last one to check that the
     * header is required.
     */
    private static final String HEADER = "CASE ID,Execution Status,Title,Description,Execution Time,Attachment Name\n";

    @TempDir
    Path dir;

    @BeforeAll
    static void startHost() throws Exception {
        Host.rest();
    }

    static String newCase() {
        return TestCaseCycleService.createTestCase(new SimpleTestCycle("case", "WW"), "admin", "admin");
    }

    /**
     * Uses postOrPutJsonRequest because it returns the whole body, from which the run's "key" is
     * read. postJson would give only its "id".
     */
    static String cycleWith(String... caseKeys) throws Exception {
        ObjectNode cycle = JSON.createObjectNode();
        cycle.put("name", "cycle");
        cycle.put("projectKey", "WW");
        ArrayNode items = cycle.putArray("items");
        for (String key : caseKeys) {
            items.addObject().put("testCaseKey", key);
        }
        String body = HttpRestUtil.postOrPutJsonRequest(Constants.JIRA_BASE_URL + "/testrun", cycle.toString(), "admin", "admin");
        return JSON.readTree(body).get("key").asText();
    }

    /**
     * Copied into a HashMap because Map.of is immutable, and callers add options or remove fields.
     * For example, form(cycle, "dryRun") gives username, password, projectKey and testCycle, plus
     * dryRun=on.
     */
    static Map<String, String> form(String cycle, String... options) {
        Map<String, String> fields = new HashMap<>(Map.of("username", "admin", "password", "admin", "projectKey", "WW", "testCycle", cycle));
        for (String option : options) {
            fields.put(option, "on");
        }
        return fields;
    }

    File file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    @Test
    void csvUploadRecordsResultOfEachCaseInCycle() throws Exception {
        // The case named outside is in the CSV but not in the cycle.
        String passed = newCase(), failed = newCase(), outside = newCase();
        String cycle = cycleWith(passed, failed);
        // The quoted description holds a comma and must stay one field. The first time has no
        // seconds and no offset, and the failed row leaves the time empty.
        File csv = file("results.csv", HEADER + passed + ",passed,Login,\"works, mostly\",2025-01-06 19:30,\n"
                + failed + ",FAILED,Logout,broken,,\n" + outside + ",blocked,Other,elsewhere,,\n");

        String page = Host.post("/plugins/servlet/submit", "admin", form(cycle), csv).body();

        // Statuses are mapped case-insensitively ("FAILED" becomes Fail). The page lists every
        // row, even the case outside the cycle.
        assertTrue(page.contains("<td>" + passed + "</td><td>Pass</td>"), page);
        assertTrue(page.contains("<td>" + failed + "</td><td>Fail</td>"), page);
        assertTrue(page.contains("<td>" + outside + "</td><td>Blocked</td>"), page);
        JsonNode result = Host.rest().latestResult(cycle, passed);
        assertEquals("Pass", result.get("status").asText());
        assertEquals("works, mostly", result.get("comment").asText());
        // Only the start is compared, because the offset added depends on the machine's zone.
        assertTrue(result.get("actualStartDate").asText().startsWith("2025-01-06T19:30:00"), result.toString());
        assertEquals("Fail", Host.rest().latestResult(cycle, failed).get("status").asText());
        // The case outside the cycle gets no result.
        assertEquals(null, Host.rest().latestResult(cycle, outside));
    }

    @Test
    void zipUploadAttachesFilesToTheirCasesResults() throws Exception {
        String caseKey = newCase();
        String cycle = cycleWith(caseKey);
        File zip = dir.resolve("results.zip").toFile();
        // The zip holds the CSV and a png in a subfolder named after the case key.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("results.csv"));
            out.write((HEADER + caseKey + ",passed,Login,works,,\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("shots/" + caseKey + ".png"));
            out.write(new byte[] {1, 2, 3});
        }

        String page = Host.post("/plugins/servlet/submit", "admin", form(cycle, "attachment"), zip).body();

        JsonNode attachment = Host.rest().latestResult(cycle, caseKey).get("attachments").get(0);
        // The attachment keeps only the entry's file name, without its folder, and its size is the
        // 3 bytes written.
        assertEquals(caseKey + ".png", attachment.get("fileName").asText());
        assertEquals(3, attachment.get("size").asInt());
        // The page shows the full entry path in parentheses.
        assertTrue(page.contains("(shots/" + caseKey + ".png)"), page);
    }

    @Test
    void dryRunShowsStatusesAndWritesNothing() throws Exception {
        String caseKey = newCase();
        String cycle = cycleWith(caseKey);
        int results = Host.rest().testResults.size();

        // With dryRun on, submit still answers a page with the form and the mapped statuses, and
        // records no result.
        String page = Host.post("/plugins/servlet/submit", "admin", form(cycle, "dryRun"),
                file("results.csv", HEADER + caseKey + ",failed,Login,broken,,\n")).body();

        assertTrue(page.contains("<form"), page);
        assertTrue(page.contains("<td>" + caseKey + "</td><td>Fail</td>"), page);
        assertEquals(results, Host.rest().testResults.size());
    }

    @Test
    void invalidFormShowsMessagesAndWritesNothing() throws Exception {
        String caseKey = newCase();
        int results = Host.rest().testResults.size();
        // WW-R999999 is used as a key that no test creates.
        Map<String, String> fields = form("WW-R999999");
        fields.remove("username");
        fields.remove("password");

        // With no username, password or file, the page shows every message in this order, each
        // ended by <br>.
        String page = Host.post("/plugins/servlet/submit", "admin", fields, null).body();

        assertTrue(page.contains("Username is required.<br>Password is required.<br>File upload is required.<br>Test Cycle not valid.<br>"), page);
        // An empty cycle gives "required" rather than "not valid".
        page = Host.post("/plugins/servlet/submit", "admin", form(""), file("r.csv", HEADER + caseKey + ",passed,a,b,,\n")).body();
        assertTrue(page.contains("Test Cycle is required."), page);
        assertEquals(results, Host.rest().testResults.size());
    }

    @Test
    void dryRunServletAnswersJson() throws Exception {
        String caseKey = newCase();
        File csv = file("results.csv", HEADER + caseKey + ",passed,Login,works,,\n");

        // The dryrun servlet answers JSON: testCases maps each key to its status, with a success
        // flag.
        JsonNode ok = JSON.readTree(Host.post("/plugins/servlet/dryrun", "admin", form(cycleWith(caseKey), "dryRun"), csv).body());
        assertEquals("{\"" + caseKey + "\":\"Pass\"}", ok.get("testCases").toString());
        assertTrue(ok.get("success").asBoolean());

        // The same check fails with success false, and its messages end with "\n" rather than
        // "<br>".
        JsonNode invalid = JSON.readTree(Host.post("/plugins/servlet/dryrun", "admin", form("WW-R999999"), csv).body());
        assertFalse(invalid.get("success").asBoolean());
        assertEquals("Test Cycle not valid.\n", invalid.get("message").asText());

        // Without sign-in, dryrun answers a JSON message, while submit redirects to the login
        // page.
        JsonNode anonymous = JSON.readTree(Host.post("/plugins/servlet/dryrun", null, form("x"), csv).body());
        assertEquals("User not logged in", anonymous.get("message").asText());
        HttpResponse<String> redirect = Host.post("/plugins/servlet/submit", null, form("x"), csv);
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").orElse("").startsWith(Host.BASE + "/login.jsp?os_destination="));
    }

    @Test
    void uploadsAtTheSameTimeEachRecordInTheirOwnCycle() throws Exception {
        Map<String, String[]> casesOfCycle = new HashMap<>();
        List<Callable<String>> uploads = new ArrayList<>();
        // Two uploads of ten cases each, each with its own cycle, so crossed or lost rows would
        // show up as missing results.
        for (int upload = 0; upload < 2; upload++) {
            String[] cases = new String[10];
            StringBuilder csv = new StringBuilder(HEADER);
            for (int i = 0; i < cases.length; i++) {
                cases[i] = newCase();
                csv.append(cases[i]).append(",passed,t,d,,\n");
            }
            String cycle = cycleWith(cases);
            casesOfCycle.put(cycle, cases);
            File csvFile = file(upload + ".csv", csv.toString());
            // cycle and csvFile are fresh locals in each pass, so each task posts its own file for
            // its own cycle.
            uploads.add(() -> Host.post("/plugins/servlet/submit", "admin", form(cycle), csvFile).body());
        }

        // One thread per upload, so both run at once. invokeAll returns only after both finish.
        ExecutorService pool = Executors.newFixedThreadPool(uploads.size());
        pool.invokeAll(uploads);
        pool.shutdown();

        for (Map.Entry<String, String[]> cycle : casesOfCycle.entrySet()) {
            for (String caseKey : cycle.getValue()) {
                // Each case of each cycle must have a result in that cycle.
                assertNotNull(Host.rest().latestResult(cycle.getKey(), caseKey), cycle.getKey() + " " + caseKey);
            }
        }
    }

    @Test
    void updateChangesLatestResultOfCaseInCycle() throws Exception {
        String caseKey = newCase();
        String cycle = cycleWith(caseKey);
        CaseRequest request = new CaseRequest();
        request.setStatus("Fail");
        // The result is created as Fail, then updated to Pass for the same cycle and case. The
        // update returns the same id.
        String id = TestCaseCycleService.createOneCaseExecResult(request, cycle, caseKey, "admin", "admin");
        request.setStatus("Pass");

        assertEquals(id, TestCaseCycleService.updateOneCaseExecResult(request, cycle, caseKey, "admin", "admin"));

        // The cycle's only item now shows the updated status.
        assertEquals("Pass", TestCaseCycleService.getTestCycleInfoFromJira(cycle, "admin", "admin").get("items").get(0).get("status").asText());
        // Updating a case that has no result in the cycle gives an empty string.
        assertEquals("", TestCaseCycleService.updateOneCaseExecResult(request, cycle, newCase(), "admin", "admin"));
    }

    @Test
    void statusesMapToPassFailBlockedAndInProcess() throws Exception {
        // Case doesn't matter, "in process" maps to "In Process", and "skipped" maps to an empty
        // status. The cycle holds only the first case, yet the dry run lists every row.
        String[] statuses = {"passed", "FAILED", "Blocked", "in process", "skipped"};
        String[] expected = {"Pass", "Fail", "Blocked", "In Process", ""};
        StringBuilder csv = new StringBuilder(HEADER);
        String[] cases = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            cases[i] = newCase();
            csv.append(cases[i]).append(',').append(statuses[i]).append(",t,d,,\n");
        }

        JsonNode found = JSON.readTree(Host.post("/plugins/servlet/dryrun", "admin", form(cycleWith(cases[0]), "dryRun"),
                file("statuses.csv", csv.toString())).body()).get("testCases");

        for (int i = 0; i < statuses.length; i++) {
            assertEquals(expected[i], found.get(cases[i]).asText(), statuses[i]);
        }
    }

    @Test
    void csvLackingRequiredColumnRecordsNothing() throws Exception {
        String caseKey = newCase();
        String cycle = cycleWith(caseKey);

        // The CSV lacks the Attachment Name column, so no row is read: the page doesn't mention
        // the case and no result is recorded.
        String page = Host.post("/plugins/servlet/submit", "admin", form(cycle),
                file("results.csv", "CASE ID,Execution Status,Title,Description,Execution Time\n" + caseKey + ",passed,a,b,\n")).body();

        assertFalse(page.contains(caseKey), page);
        assertEquals(null, Host.rest().latestResult(cycle, caseKey));
    }
}

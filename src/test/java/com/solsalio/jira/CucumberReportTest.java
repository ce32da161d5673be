/*
 * Tests uploads of Cucumber JSON reports, alone or in a zip, through the submit and dryrun
 * servlets, against the host that Host.rest() starts once for every test class. Each test makes
 * its own cases and cycle, and counts results as a change in the shared store, so results left by
 * other tests don't matter. scenario() and feature() build report JSON by hand, with extra fields
 * such as line, match, duration and after hooks that reading must skip. The last two tests call
 * FileUploadServlet's tag merging and UnifiedDateTimeFormatter directly.
 */
package com.solsalio.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsalio.jira.impl.FileUploadServlet;
import com.solsalio.jira.pojo.Elements;
import com.solsalio.jira.pojo.Tags;
import com.solsalio.jira.util.UnifiedDateTimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CucumberReportTest {
    /**
     * JUnit gives each test a fresh folder, so report files of the same name don't collide.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startHost() throws Exception {
        // Started here so that the first test doesn't also pay for startup; later calls reuse the
        // same host.
        Host.rest();
    }

    static String scenario(String tag, String... statuses) {
        StringBuilder steps = new StringBuilder();
        for (String status : statuses) {
            steps.append(steps.length() == 0 ? "" : ",").append("{\"keyword\":\"Given \",\"line\":3,\"match\":{\"location\":\"Steps.java:9\"},"
                    + "\"result\":{\"status\":\"" + status + "\",\"duration\":1200}}");
        }
        String tags = tag == null ? "" : "\"tags\":[{\"name\":\"@smoke\",\"line\":1},{\"name\":\"" + tag + "\",\"line\":2}],";
        return "{\"id\":\"f;s\",\"keyword\":\"Scenario\",\"type\":\"scenario\",\"name\":\"s\"," + tags + "\"steps\":[" + steps
                + "],\"after\":[{\"result\":{\"status\":\"passed\"},\"match\":{\"location\":\"Hooks.java:5\"}}]}";
    }

    static String feature(String tag, String... elements) {
        return "{\"uri\":\"features/a.feature\",\"keyword\":\"Feature\",\"name\":\"a\",\"line\":1,\"description\":\"\","
                + "\"tags\":[{\"name\":\"@smoke\",\"line\":1}" + (tag == null ? "" : ",{\"name\":\"" + tag + "\"}") + "],"
                + "\"elements\":[" + String.join(",", elements) + "]}";
    }

    @Test
    void reportGivesOneResultPerScenario() throws Exception {
        String passed = UploadTest.newCase(), failed = UploadTest.newCase(), blocked = UploadTest.newCase(), featureTagged = UploadTest.newCase();
        String cycle = UploadTest.cycleWith(passed, failed, blocked, featureTagged);
        // The background and the scenario without steps carry no case tag. The four-result count
        // below shows that neither yields a result.
        String background = "{\"keyword\":\"Background\",\"type\":\"background\",\"name\":\"\",\"steps\":[{\"result\":{\"status\":\"passed\"}}]}";
        String noSteps = "{\"keyword\":\"Scenario\",\"type\":\"scenario\",\"name\":\"not run\"}";
        // The first feature holds the background, the stepless scenario and three scenarios tagged
        // per case. The second feature has only a feature tag over an untagged scenario.
        String report = "[" + feature(null, background, noSteps, scenario("@CASE=" + passed, "passed", "passed"),
                scenario("@CASE=" + failed, "passed", "failed", "skipped"), scenario("@CASE=" + blocked, "passed", "blocked"))
                + "," + feature("@CASE=" + featureTagged, scenario(null, "passed")) + "]";
        // Taken before the uploads, because the store keeps results from every test in the run.
        int results = Host.rest().testResults.size();

        File file = Files.writeString(dir.resolve("report.json"), report).toFile();

        // The dry run answers with each case and its status, and records nothing.
        String dryRun = Host.post("/plugins/servlet/dryrun", "admin", UploadTest.form(cycle, "dryRun"), file).body();
        assertTrue(dryRun.contains("\"" + blocked + "\":\"Blocked\""), dryRun);
        assertEquals(results, Host.rest().testResults.size());
        Host.post("/plugins/servlet/submit", "admin", UploadTest.form(cycle), file);

        // Exactly one result for each of the four tagged scenarios.
        assertEquals(results + 4, Host.rest().testResults.size());
        assertEquals("Pass", Host.rest().latestResult(cycle, passed).get("status").asText());
        // A failed step followed by a skipped one still gives Fail.
        assertEquals("Fail", Host.rest().latestResult(cycle, failed).get("status").asText());
        assertEquals("Blocked", Host.rest().latestResult(cycle, blocked).get("status").asText());
        // The untagged scenario takes its case from the tag of its feature.
        assertEquals("Pass", Host.rest().latestResult(cycle, featureTagged).get("status").asText());
    }

    @Test
    void zipOfReportsNamesCasesByFileAndAttachesFilesToTheirResults() throws Exception {
        // Only the named case is in the cycle. The other is tagged in the report but lies outside
        // the cycle.
        String named = UploadTest.newCase(), outside = UploadTest.newCase();
        String cycle = UploadTest.cycleWith(named);
        File zip = dir.resolve("reports.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(named + ".json"));
            // The first scenario has no tag, so its case comes from the entry name "<key>.json".
            // The second is tagged with the case outside the cycle.
            out.write(("[" + feature(null, scenario(null, "passed")) + "," + feature(null, scenario("@CASE=" + outside, "passed")) + "]")
                    .getBytes(StandardCharsets.UTF_8));
            for (String key : new String[] {named, outside}) {
                out.putNextEntry(new ZipEntry(key + ".png"));
                out.write(new byte[] {7});
            }
        }

        Host.post("/plugins/servlet/submit", "admin", UploadTest.form(cycle, "attachment"), zip);

        ObjectNode result = Host.rest().latestResult(cycle, named);
        assertEquals("Pass", result.get("status").asText());
        assertEquals(1, result.get("attachments").size());
        // Only the png named after the result's case is attached, so the other png is left out.
        assertEquals(named + ".png", result.get("attachments").get(0).get("fileName").asText());
        // A case outside the cycle gets no result, even when tagged and given a png.
        assertNull(Host.rest().latestResult(cycle, outside));
    }

    @Test
    void unknownCaseIsCreatedWithCreateOnButNotInDryRun() throws Exception {
        String cycle = UploadTest.cycleWith(UploadTest.newCase());
        // nanoTime keeps the name unique, so a case created earlier in the same store can't
        // satisfy the check.
        String name = "Checkout " + System.nanoTime();
        File report = Files.writeString(dir.resolve("report.json"), "[" + feature(null, scenario("@CASE=" + name, "passed")) + "]").toFile();

        // With create and dryRun both on, no case is created.
        Host.post("/plugins/servlet/submit", "admin", UploadTest.form(cycle, "create", "dryRun"), report);
        assertFalse(Host.rest().testCases.values().stream().anyMatch(c -> name.equals(c.get("name").asText())));

        // Without dryRun, a case is created whose name is the tag's text after "@CASE=".
        Host.post("/plugins/servlet/submit", "admin", UploadTest.form(cycle, "create"), report);
        assertTrue(Host.rest().testCases.values().stream().anyMatch(c -> name.equals(c.get("name").asText())));
    }

    static Tags tag(String name) {
        Tags tag = new Tags();
        tag.setName(name);
        return tag;
    }

    @Test
    void scenarioTagsComeFirstAndSameNamedTagsCountOnce() {
        Elements scenario = new Elements();
        // The scenario and the feature both carry "@smoke", but each has its own case tag.
        scenario.setTags(List.of(tag("@smoke"), tag("@CASE=WW-T1")));

        List<String> names = new ArrayList<>();
        FileUploadServlet.getAllTagsForOneScenario(List.of(tag("@smoke"), tag("@CASE=WW-T9")), scenario).forEach(t -> names.add(t.getName()));

        // The scenario's tags come first, then the feature's tags not already present. The
        // feature's "@smoke" equals the scenario's by Tags.equals, so it appears once.
        assertEquals(List.of("@smoke", "@CASE=WW-T1", "@CASE=WW-T9"), names);
    }

    @Test
    void offsetIsKeptAndInputWithoutOneTakesMachineZone() {
        // An input that has an offset comes back unchanged.
        assertEquals("2025-01-06T19:30:00-03:00", UnifiedDateTimeFormatter.unifyDateTimeFormat("2025-01-06T19:30:00-03:00"));
        // The expected text uses the same wall time in the machine's zone, so the test holds
        // anywhere. With a UTC zone it would be "2025-01-06T19:30:00Z", since XXX prints Z for a
        // zero offset.
        String local = ZonedDateTime.of(2025, 1, 6, 19, 30, 0, 0, ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
        assertEquals(local, UnifiedDateTimeFormatter.unifyDateTimeFormat("2025-01-06T19:30:00"));
    }
}

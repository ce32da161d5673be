/*
 * Checks the servlets' GET endpoints, the upload form pages and the exported Spring component
 * against the host that Host.rest() starts once. The tests cover sign-in handling: upload pages
 * redirect anonymous users to login, while the listing servlets answer 401. They also cover
 * finding a test cycle, or creating it when missing, and listing a project's cases and cycles.
 */
package com.solsalio.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.solsalio.jira.api.MyPluginComponent;
import com.solsalio.jira.impl.TestCaseCycleService;
import com.solsalio.jira.pojo.SimpleTestCycle;

import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginHostTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void startHost() throws Exception {
        Host.rest();
    }

    @Test
    void uploadPageListsProjectsWhenLoggedInAndSendsOthersToLogIn() throws Exception {
        // The submit and dryrun pages get the same checks.
        for (String page : new String[] {"/plugins/servlet/submit", "/plugins/servlet/dryrun"}) {
            HttpResponse<String> form = Host.get(page, "admin");
            assertEquals(200, form.statusCode());
            // Signed in, the form lists project WW as an option.
            assertTrue(form.body().contains("<option value=\"WW\">WW</option>"), form.body());

            // Host.get doesn't follow redirects, so the 302 itself is checked. Its os_destination
            // is the full page URL, encoded: "/plugins/servlet/submit" becomes
            // "%2Fplugins%2Fservlet%2Fsubmit".
            HttpResponse<String> anonymous = Host.get(page, null);
            assertEquals(302, anonymous.statusCode());
            assertEquals(Host.BASE + "/login.jsp?os_destination=http%3A%2F%2Flocalhost%3A8080" + page.replace("/", "%2F"),
                    anonymous.headers().firstValue("Location").orElse(""));
        }
    }

    @Test
    void findsOrCreatesTestCycle() throws Exception {
        // A testCycle value that names no cycle creates one with that name, and the reply gives
        // the new key.
        JsonNode created = JSON.readTree(Host.get("/plugins/servlet/submit?projectKey=WW&testCycle=Nightly", "admin").body());
        assertEquals("Test Cycle created successfully", created.get("message").asText());
        String key = created.get("testCycle").asText();
        assertEquals("Nightly", Host.rest().testRuns.get(key).get("name").asText());

        // Passing the returned key finds that cycle instead of creating another.
        JsonNode existing = JSON.readTree(Host.get("/plugins/servlet/submit?projectKey=WW&testCycle=" + key, "admin").body());
        assertEquals("Test Cycle already exists", existing.get("message").asText());
        assertEquals(key, existing.get("testCycle").asText());
    }

    @Test
    void listsTestCasesAndTestCyclesOfProject() throws Exception {
        // Created directly through the service, with "admin" as both user and password.
        String caseKey = TestCaseCycleService.createTestCase(new SimpleTestCycle("Listed case", "WW"), "admin", "admin");
        String cycleKey = TestCaseCycleService.createTestCycle(new SimpleTestCycle("Listed cycle", "WW"), "admin", "admin");

        JsonNode cases = JSON.readTree(Host.get("/plugins/servlet/testcases?projectKey=WW", "admin").body());
        assertTrue(cases.findValuesAsText("key").contains(caseKey), cases.toString());
        String cycles = Host.get("/plugins/servlet/testcycles?projectKey=WW", "admin").body();
        // Cycles are listed as "KEY | name" strings.
        assertTrue(cycles.contains("\"" + cycleKey + " | Listed cycle\""), cycles);
        // An unknown project gives an empty JSON array, not an error.
        assertEquals("[]", Host.get("/plugins/servlet/testcycles?projectKey=NONE", "admin").body());

        // A missing or empty projectKey gives 400, and no credentials give 401 rather than a
        // redirect.
        assertEquals(400, Host.get("/plugins/servlet/testcases", "admin").statusCode());
        assertEquals(400, Host.get("/plugins/servlet/testcycles?projectKey=", "admin").statusCode());
        assertEquals(401, Host.get("/plugins/servlet/testcases?projectKey=WW", null).statusCode());
        assertEquals(401, Host.get("/plugins/servlet/testcycles?projectKey=WW", null).statusCode());
    }

    @Test
    void homePageShowsUploadLinkOnlyWhenLoggedIn() throws Exception {
        assertTrue(Host.get("/", "admin").body().contains("href=\"/plugins/servlet/submit\""));
        assertFalse(Host.get("/", null).body().contains("href=\"/plugins/servlet/submit\""));
    }

    @Test
    void springContextExportsComponentWithApplicationName() {
        // The display name here is "Jira", so the exported component's name is "myComponent:Jira".
        assertEquals("myComponent:Jira", OsgiServices.importOsgiService(MyPluginComponent.class).getName());
    }
}

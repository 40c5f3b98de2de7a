/*
 * Exercises JiraReporter as the listener creates it, against a JiraStandIn server started once for
 * the class on a free port, and reads the results back with a JiraRestClient. Connection settings
 * go in through system properties, while branch and creation rules come from a configuration
 * builder. Each test gets its own project key, so issue keys restart at 1 and searches see only
 * that test's issues.
 */
package com.atlassian.test.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.domain.Issue;

import io.atlassian.fugue.Option;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JiraStandIn;

/**
 * JiraReporter as the listener creates it, against the Jira stand-in.
 */
public class JiraReporterTest {
    private static final String TEST = "a.T#flaky";
    private static JiraStandIn jira;
    /**
     * JUnit makes a new instance for each test method, so this counter gives each test P1, P2 and
     * so on.
     */
    private static int projects;

    private final String project = "P" + ++projects;
    private JiraRestClient client;

    @BeforeClass
    public static void startJira() throws Exception {
        jira = JiraStandIn.start(0);
    }

    @AfterClass
    public static void stopJira() {
        jira.stop();
    }

    @Before
    public void pointAtJira() {
        // JiraReporter is built from a configuration only, so the server, credentials and project
        // come from these properties.
        System.setProperty("junitflakylistener.jiraUrl", jira.url());
        System.setProperty("junitflakylistener.jiraUserName", "bot");
        System.setProperty("junitflakylistener.jiraPassword", "secret");
        System.setProperty("junitflakylistener.jiraProjectKey", project);
        System.setProperty("junitflakylistener.flakyCountFieldId", "customfield_1");
        // A separate client for reading and changing issues directly; it is closed after each
        // test.
        client = new JiraRestClient(jira.url(), "bot", "secret");
    }

    @After
    public void clearSettings() {
        client.close();
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("junitflakylistener.")).forEach(System::clearProperty);
    }

    /**
     * Both builders fail the build on master only; they differ just in the branch being built.
     */
    private static JUnitFlakyTestConfiguration.JUnitFlakyTestConfigurationBuilder master() {
        return JUnitFlakyTestConfiguration.builder().withBranchName("master").withFailBuildOnBranches("master");
    }

    private static JUnitFlakyTestConfiguration.JUnitFlakyTestConfigurationBuilder branch() {
        return JUnitFlakyTestConfiguration.builder().withBranchName("feature/x").withFailBuildOnBranches("master");
    }

    /**
     * Hands the reporter one failed run and one passing run of the given test.
     */
    private Optional<String> report(JUnitFlakyTestConfiguration.JUnitFlakyTestConfigurationBuilder configuration, String test) {
        final Failure failure = new Failure("flaky(a.T)", new AssertionError("boom"), false);
        return new JiraReporter(configuration.create()).handleFlakyTest(test, List.of(Option.some(failure), Option.none()));
    }

    private List<Issue> issues() {
        return client.searchIssues("project = " + project, 10);
    }

    /**
     * The comment field is a map whose "comments" list holds the issue's comments.
     */
    private static int comments(Issue issue) {
        return ((List<?>) ((Map<?, ?>) issue.getFieldValue("comment")).get("comments")).size();
    }

    @Test
    public void masterBuildCreatesThenUpdatesThenReopensTheIssue() {
        System.setProperty("junitflakylistener.issueAssignee", "jdoe");
        System.setProperty("junitflakylistener.flakyIssuePriorityId", "3");
        // The space after the comma is accepted: the field is still set to an id map holding 42.
        System.setProperty("junitflakylistener.issueCustomField1", "customfield_2, 42");
        System.setProperty("junitflakylistener.issueAffectedVersion", "1.0");
        System.setProperty("junitflakylistener.issueSecurityLevelId", "7");
        final JUnitFlakyTestConfiguration.JUnitFlakyTestConfigurationBuilder master =
                master().withIssueCreationEnabled().withRunnerId("R-1").withReportBranchName(true);

        // A master build with creation on opens the project's first issue and returns its key.
        assertEquals(Optional.of(project + "-1"), report(master, TEST));
        final Issue created = issues().getFirst();
        assertEquals("Flaky test " + TEST, created.getSummary());
        final String description = (String) created.getFieldValue("description");
        assertTrue(description, description.startsWith("*Runner Id: R-1*\n*Branch Name: master*\n"));
        assertTrue(description, description.contains("{noformat}\nException - boom\njava.lang.AssertionError: boom\n"));
        assertEquals(List.of("flaky-test"), created.getFieldValue("labels"));
        assertEquals(1L, created.getFieldValue("customfield_1"));
        assertEquals(Map.of("id", "3"), created.getFieldValue("priority"));
        assertEquals(Map.of("id", "42"), created.getFieldValue("customfield_2"));
        assertEquals(List.of(Map.of("name", "1.0")), created.getFieldValue("versions"));
        assertEquals(Map.of("id", "7"), created.getFieldValue("security"));
        assertEquals(Map.of("name", "jdoe"), created.getFieldValue("assignee"));

        // A second report of the same test raises the flaky count to 2 and adds one comment
        // instead of opening a new issue.
        report(master, TEST);
        assertEquals(2L, issues().getFirst().getFieldValue("customfield_1"));
        assertEquals(1, comments(issues().getFirst()));

        client.transition(created.getKey(), client.getTransitions(created.getKey()).get("Close Issue"));
        // Reporting a test whose issue is closed reopens that issue, resets the count to 1 and
        // comments again, still with one issue in the project.
        assertEquals(Optional.of(project + "-1"), report(master, TEST));
        final Issue reopened = issues().getFirst();
        assertEquals("Reopened", reopened.getStatusName());
        assertEquals(1L, reopened.getFieldValue("customfield_1"));
        assertEquals(2, comments(reopened));
        assertEquals(1, issues().size());
    }

    @Test
    public void branchBuildFailsOnANewFlakyTestAndUpdatesAKnownOne() {
        try {
            // On a branch, a test with no issue yet throws NewFlakyTestException.
            report(branch(), TEST);
            fail("a new flaky test must fail the branch");
        } catch (NewFlakyTestException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Test " + TEST + " showed a flaky behaviour"));
        }
        // With failing on new flakes turned off the branch only gets an empty result, and no issue
        // is created either way.
        assertEquals(Optional.empty(), report(branch().withFailBranchWithNewFlakes(false), TEST));
        assertTrue(issues().isEmpty());

        // Once master has created the issue, a branch build returns its key and comments on it.
        report(master().withIssueCreationEnabled(), TEST);
        assertEquals(Optional.of(project + "-1"), report(branch(), TEST));
        assertEquals(1, comments(issues().getFirst()));
    }

    @Test
    public void withCreationOffTheIssueIsOnlyLookedUp() {
        // With creation off nothing is created and no key comes back.
        assertEquals(Optional.empty(), report(master(), TEST));
        assertTrue(issues().isEmpty());

        report(master().withIssueCreationEnabled(), TEST);
        // An existing issue is still found by test name, but a lookup-only report leaves no
        // comment, and another name finds nothing.
        assertEquals(Optional.of(project + "-1"), report(master(), TEST));
        assertEquals(Optional.empty(), report(master(), TEST + "2"));
        assertEquals(0, comments(issues().getFirst()));
    }

    @Test
    public void withoutCredentialsOrWithoutJiraNothingFails() {
        System.clearProperty("junitflakylistener.jiraPassword");
        // Without a password the reporter returns empty instead of throwing.
        assertEquals(Optional.empty(), report(master().withIssueCreationEnabled(), TEST));

        System.setProperty("junitflakylistener.jiraPassword", "secret");
        System.setProperty("junitflakylistener.jiraUrl", jira.url() + "/nowhere");
        // A URL where no Jira answers also gives empty, and nothing is created.
        assertEquals(Optional.empty(), report(master().withIssueCreationEnabled(), TEST));
        assertTrue(issues().isEmpty());
    }
}

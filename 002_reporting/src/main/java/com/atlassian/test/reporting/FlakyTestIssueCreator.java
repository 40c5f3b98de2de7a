/*
 * Works with Jira on flaky tests. It searches for a test's existing issue, creates one with fields
 * from IssueFieldContributors and a resolved assignee, reopens closed issues, and comments on them
 * while keeping a flaky-count field. All settings come from one FlakyTestIssueCreatorProperties.
 * The single JiraRestClient is made in the constructor and released by close.
 */
package com.atlassian.test.reporting;

import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.test.reporting.issue.IssueFieldContributors;
import com.atlassian.test.reporting.issue.owner.BuildOwnerIssueAssigner;
import com.atlassian.test.reporting.issue.owner.CodeownersFileProvider;
import com.atlassian.test.reporting.issue.owner.CodeownersIssueAssigneeProvider;
import com.atlassian.test.reporting.issue.owner.SyspropIssueAssigneeProvider;

import io.atlassian.fugue.Option;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds, creates, reopens and updates the Jira issue of a flaky test. Jira errors surface as
 * unchecked exceptions.
 */
public class FlakyTestIssueCreator implements AutoCloseable {
    /**
     * New summaries are "Flaky test " plus the test name, so the name stands as a whole word for
     * the match in findFirstFlakyTestIssue.
     */
    private static final String SUMMARY_PREFIX = "Flaky test ";
    /**
     * The contributors applied to every new issue, in this order, each given the failure message.
     */
    private static final List<String> CONTRIBUTORS = List.of("description", "flakyTestLabels", "flakyCountFieldId",
            "flakyIssuePriorityId", "issueCustomField1", "issueAffectedVersion", "issueSecurityLevelId");
    /**
     * These are compared with the lower-cased status name, so "Closed" or "RESOLVED" match too.
     */
    private static final List<String> CLOSED_STATUSES = List.of("closed", "resolved");

    private final FlakyTestIssueCreatorProperties properties;
    private final IssueFieldContributors contributors;
    private final JiraRestClient client;

    public FlakyTestIssueCreator(FlakyTestIssueCreatorProperties properties) {
        this.properties = properties;
        this.contributors = new IssueFieldContributors(properties);
        this.client = new JiraRestClient(properties.getJiraUrl(), properties.getJiraUserName(), properties.getJiraPassword());
    }

    /**
     * True only when the Jira URL and credentials are set.
     */
    public static boolean isConfigured() {
        final FlakyTestIssueCreatorProperties properties = FlakyTestIssueCreatorPropertiesLoader.loadProperties();
        // isNoneBlank is false if any one of the three is null, empty or only whitespace.
        return StringUtils.isNoneBlank(properties.getJiraUrl(), properties.getJiraUserName(), properties.getJiraPassword());
    }

    /**
     * The first issue of the project with the flaky label whose summary names the test.
     */
    public Option<Issue> findFirstFlakyTestIssue(String testName) {
        // Gives e.g. project = "ABC" AND labels = "flaky" AND summary ~ "name"; only the first
        // configured label is queried, and only the first 50 hits are examined.
        final StringBuilder jql = new StringBuilder("project = ").append(quote(properties.getJiraProjectKey()));
        if (!properties.getFlakyTestLabels().isEmpty()) {
            jql.append(" AND labels = ").append(quote(properties.getFlakyTestLabels().getFirst()));
        }
        jql.append(" AND summary ~ ").append(quote(testName));
        // Jira's text search is loose, so the summary is checked to name this very test.
        return Option.option(client.searchIssues(jql.toString(), 50).stream()
                .filter(issue -> issue.getSummary() != null && Arrays.asList(issue.getSummary().split("\\s+")).contains(testName))
                .findFirst()
                .orElse(null));
    }

    public BasicIssue createJiraIssueForFlakyTest(String testName, String message) {
        final IssueInputBuilder builder = new IssueInputBuilder()
                .setFieldValue("project", ComplexIssueInputFieldValue.with("key", properties.getJiraProjectKey()))
                .setFieldValue("issuetype", ComplexIssueInputFieldValue.with("name", properties.getJiraIssueType()))
                .setFieldValue("summary", SUMMARY_PREFIX + testName);
        CONTRIBUTORS.forEach(name -> contributors.getContributor(name).contribute(builder, message));
        // Assignee candidates come from a system-property provider and a CODEOWNERS provider
        // rooted at user.dir; when resolveAssignee yields none, no assignee field is set.
        new BuildOwnerIssueAssigner(
                new SyspropIssueAssigneeProvider(),
                new CodeownersIssueAssigneeProvider(new CodeownersFileProvider(Paths.get(System.getProperty("user.dir")))))
                .resolveAssignee()
                .foreach(assignee -> builder.setFieldValue("assignee", ComplexIssueInputFieldValue.with("name", assignee)));
        return client.createIssue(builder.build());
    }

    /**
     * Moves a closed or resolved issue back to open through its workflow's reopen transition.
     *
     * @return true when the issue was reopened, false when it was open already
     */
    public boolean reopenIssueIfClosed(Issue issue) {
        // Any status other than closed or resolved, in any case, returns false without contacting
        // Jira.
        if (!CLOSED_STATUSES.contains(StringUtils.lowerCase(issue.getStatusName()))) {
            return false;
        }
        // Takes the first transition, in map order, whose name starts with "reopen" in any case,
        // e.g. "Reopen Issue"; if there is none it throws instead of returning false.
        final String transitionId = client.getTransitions(issue.getKey()).entrySet().stream()
                .filter(transition -> transition.getKey().toLowerCase().startsWith("reopen"))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Issue " + issue.getKey() + " offers no reopen transition"));
        client.transition(issue.getKey(), transitionId);
        return true;
    }

    /**
     * Adds the message as a comment and raises the flaky count by one.
     */
    public void updateExistingIssue(Issue issue, String message) {
        client.addComment(issue.getKey(), message);
        final String countFieldId = properties.getFlakyCountFieldId();
        if (StringUtils.isNotBlank(countFieldId)) {
            // A missing or non-numeric value counts as 0, so the first update writes 1; a stored 3
            // becomes 4. The value comes from the Issue object as it was fetched.
            final long count = issue.getFieldValue(countFieldId) instanceof Number number ? number.longValue() : 0;
            client.updateIssue(issue.getKey(), Map.of(countFieldId, count + 1));
        }
    }

    /**
     * Adds the message as a comment; the reopened issue's flaky count starts again at 1.
     */
    public void updateExistingReopenedIssue(Issue issue, String message) {
        client.addComment(issue.getKey(), message);
        final IssueInputBuilder builder = new IssueInputBuilder();
        // Only the flakyCountFieldId contributor runs here; when it adds no field, no update
        // request is sent.
        contributors.getContributor("flakyCountFieldId").contribute(builder, message);
        final Map<String, Object> fields = builder.build();
        if (!fields.isEmpty()) {
            client.updateIssue(issue.getKey(), fields);
        }
    }

    @Override
    public void close() {
        client.close();
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes so the added backslashes are not doubled; e.g. a"b
        // becomes "a\"b".
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}

package com.atlassian.test.reporting;

import java.util.Arrays;
import java.util.List;

/**
 * The Jira settings of the flaky-test issues, by their junitflakylistener.* keys. An unset value
 * reads as empty (null for the priority id); lists are comma-separated.
 */
public class FlakyTestIssueCreatorProperties {
    private static final String PREFIX = "junitflakylistener.";

    private final java.util.Properties settings;

    public FlakyTestIssueCreatorProperties(java.util.Properties settings) {
        this.settings = settings;
    }

    public String getJiraUrl() {
        return get("jiraUrl");
    }

    public String getJiraUserName() {
        return get("jiraUserName");
    }

    public String getJiraPassword() {
        return get("jiraPassword");
    }

    public String getJiraProjectKey() {
        return get("jiraProjectKey");
    }

    public String getJiraIssueType() {
        return get("jiraIssueType");
    }

    public String getBambooServerUrl() {
        return get("bambooServerUrl");
    }

    public List<String> getFlakyTestLabels() {
        return list("flakyTestLabels");
    }

    public String getFlakyCountFieldId() {
        return get("flakyCountFieldId");
    }

    public Long getFlakyIssuePriorityId() {
        final String priorityId = get("flakyIssuePriorityId");
        return priorityId.isEmpty() ? null : Long.valueOf(priorityId);
    }

    /**
     * The field id and the id of the option to set it to.
     */
    public List<String> getIssueCustomField1() {
        return list("issueCustomField1");
    }

    public String getIssueAffectedVersion() {
        return get("issueAffectedVersion");
    }

    public String getIssueSecurityLevelId() {
        return get("issueSecurityLevelId");
    }

    private String get(String name) {
        return settings.getProperty(PREFIX + name, "").trim();
    }

    private List<String> list(String name) {
        return Arrays.stream(get(name).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}

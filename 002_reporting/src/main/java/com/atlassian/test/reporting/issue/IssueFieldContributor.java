/*
 * Lets each contributor set one part of a Jira issue input, optionally using a description.
 */
package com.atlassian.test.reporting.issue;

import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;

public interface IssueFieldContributor {
    void contribute(IssueInputBuilder issueInputBuilder, String description);
}

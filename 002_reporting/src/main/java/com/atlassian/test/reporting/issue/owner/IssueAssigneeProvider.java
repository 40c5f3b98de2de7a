/*
 * Contract for one assignee source; an empty Option means no answer.
 */
package com.atlassian.test.reporting.issue.owner;

import io.atlassian.fugue.Option;

public interface IssueAssigneeProvider {

    Option<String> getAssignee();
}

/*
 * Supplies an assignee override read from the junitflakylistener.issueAssignee system property,
 * returned trimmed, so " jdoe " becomes "jdoe".
 */
package com.atlassian.test.reporting.issue.owner;

import io.atlassian.fugue.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyspropIssueAssigneeProvider implements IssueAssigneeProvider {

    private static final Logger log = LoggerFactory.getLogger(SyspropIssueAssigneeProvider.class);

    public static final String ASSIGNEE_PROPERTY = "junitflakylistener.issueAssignee";

    @Override
    public Option<String> getAssignee() {
        final String syspropAssignee = System.getProperty(ASSIGNEE_PROPERTY);
        // The blank check trims first, so a property that is unset, empty or only spaces counts as
        // absent and yields none instead of an empty name.
        if (syspropAssignee != null && !syspropAssignee.trim().isEmpty()) {
            log.info(
                    "Using assignee override from system property {}: {}",
                    ASSIGNEE_PROPERTY,
                    syspropAssignee);
            return Option.option(syspropAssignee.trim());
        }
        return Option.none();
    }
}

/*
 * Base for field contributors that need the issue creator properties, which subclasses read from
 * the protected field.
 */
package com.atlassian.test.reporting.issue;

import com.atlassian.test.reporting.FlakyTestIssueCreatorProperties;

public abstract class AbstractIssueFieldContributor implements IssueFieldContributor {
    protected final FlakyTestIssueCreatorProperties properties;

    AbstractIssueFieldContributor(FlakyTestIssueCreatorProperties properties) {
        this.properties = properties;
    }
}

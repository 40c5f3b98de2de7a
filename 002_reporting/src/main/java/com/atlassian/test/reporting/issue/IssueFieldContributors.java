/*
 * Builds a fixed registry of named contributors, each setting one Jira issue field from
 * FlakyTestIssueCreatorProperties or from the given description. The map is filled once in the
 * constructor and never changes afterwards. Callers look up a contributor by name and call
 * contribute on their IssueInputBuilder. Several contributors skip their field when the matching
 * property is blank or malformed, which leaves that part of the builder as it was.
 */
package com.atlassian.test.reporting.issue;

import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.test.reporting.FlakyTestIssueCreatorProperties;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.atlassian.fugue.Option;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IssueFieldContributors {
    /**
     * Assigned only by initContributors during construction.
     */
    private Map<String, IssueFieldContributor> contributorMap;

    public IssueFieldContributors(FlakyTestIssueCreatorProperties properties) {
        initContributors(properties);
    }

    private void initContributors(FlakyTestIssueCreatorProperties properties) {
        // ImmutableMap.Builder throws at build time on a duplicate key, so each name below must
        // stay unique.
        contributorMap =
                new ImmutableMap.Builder<String, IssueFieldContributor>()
                        .put(
                                "description",
                                new AbstractIssueFieldContributor(properties) {
                                    // This is the only contributor that uses the description
                                    // argument; all the others ignore it.
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        issueInputBuilder.setDescription(description);
                                    }
                                })
                        .put(
                                "flakyTestLabels",
                                new AbstractIssueFieldContributor(properties) {
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        // Labels are set with no blank or null check, unlike the
                                        // optional fields below.
                                        issueInputBuilder.setFieldValue(
                                                "labels", properties.getFlakyTestLabels());
                                    }
                                })
                        .put(
                                "flakyCountFieldId",
                                new AbstractIssueFieldContributor(properties) {
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        // The count field id is configurable; when it is blank, no
                                        // count is set, otherwise the new issue gets a count of 1.
                                        if (StringUtils.isNotBlank(properties.getFlakyCountFieldId())) {
                                            issueInputBuilder.setFieldValue(
                                                    properties.getFlakyCountFieldId(), 1L);
                                        }
                                    }
                                })
                        .put(
                                "flakyIssuePriorityId",
                                new AbstractIssueFieldContributor(properties) {
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        // Priority is set with no blank check, so whatever id the
                                        // properties return is passed through unchanged.
                                        issueInputBuilder.setPriorityId(properties.getFlakyIssuePriorityId());
                                    }
                                })
                        .put(
                                "issueCustomField1",
                                new AbstractIssueFieldContributor(properties) {
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        List<String> field = properties.getIssueCustomField1();
                                        // Expects exactly a field id followed by an option id. For
                                        // example, [customfield_10010, 42] sets customfield_10010
                                        // to an object with id 42. A null list or any other size
                                        // skips the field.
                                        if (field != null && field.size() == 2) {
                                            issueInputBuilder.setFieldValue(
                                                    field.get(0), ComplexIssueInputFieldValue.with("id", field.get(1)));
                                        }
                                    }
                                })
                        .put(
                                "issueAffectedVersion",
                                new AbstractIssueFieldContributor(properties) {
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        if (StringUtils.isNotBlank(properties.getIssueAffectedVersion())) {
                                            // Only a single affected version name is supported,
                                            // wrapped in a one-element Option.
                                            issueInputBuilder.setAffectedVersionsNames(Option.option(properties.getIssueAffectedVersion()));
                                        }
                                    }
                                })
                        .put(
                                "issueSecurityLevelId",
                                new AbstractIssueFieldContributor(properties) {
                                    @Override
                                    public void contribute(
                                            IssueInputBuilder issueInputBuilder, String description) {
                                        if (StringUtils.isNotBlank(properties.getIssueSecurityLevelId())) {
                                            // The security level is sent as an object holding its
                                            // id, not as a plain string.
                                            issueInputBuilder.setFieldValue(
                                                    "security",
                                                    ComplexIssueInputFieldValue.with("id", properties.getIssueSecurityLevelId()));
                                        }
                                    }
                                })
                        .build();
    }

    public IssueFieldContributor getContributor(String name) {
        // An unknown name throws NullPointerException from checkNotNull instead of returning null,
        // so callers must pass one of the seven keys registered above.
        return Preconditions.checkNotNull(contributorMap.get(name));
    }
}

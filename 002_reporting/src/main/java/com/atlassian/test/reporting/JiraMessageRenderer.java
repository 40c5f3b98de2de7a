/*
 * Turns a test's recorded outcomes into issue description text: a bold runner id line, an optional
 * bold branch line, an optional artifacts link, then a {noformat} block with one log per failure.
 * Outcomes that hold no failure, which are the passing runs, are skipped.
 */
package com.atlassian.test.reporting;

import io.atlassian.fugue.Maybe;
import io.atlassian.fugue.Option;

import java.util.Collection;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Renders the Jira issue description for the failures of a test.
 */
final class JiraMessageRenderer implements Function<Collection<Option<Failure>>, String> {
    /**
     * Read once when each renderer is created; apply uses it to choose the link layout.
     */
    private static final String USE_BITBUCKET_PROPERTY = "junitflakylistener.useBitbucketPipelines";
    /**
     * Sentinel meaning no branch; the two-argument constructor passes it so that the branch line
     * is left out.
     */
    private static final String NO_BRANCH = "NONE";

    private final String buildId;
    private final String branchName;
    private final boolean shouldReportBranchName;
    private final String buildServerUrl;
    private final boolean useBitbucketPipelines = Boolean.getBoolean(USE_BITBUCKET_PROPERTY);

    JiraMessageRenderer(final String buildId, final String buildServerUrl) {
        this(buildId, buildServerUrl, NO_BRANCH);
    }

    JiraMessageRenderer(final String buildId, final String buildServerUrl, final String branchName) {
        this.buildId = buildId;
        this.buildServerUrl = buildServerUrl;
        // Hyphens become underscores, so "feature-login-fix" is shown as "feature_login_fix"; null
        // stays null.
        this.branchName = branchName == null ? null : branchName.replace('-', '_');
        // The branch line appears only for a non-null name other than "NONE", so a branch actually
        // named NONE is left out as well.
        this.shouldReportBranchName = !NO_BRANCH.equals(this.branchName) && this.branchName != null;
    }

    @Override
    public String apply(Collection<Option<Failure>> testFailures) {
        final StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append("*Runner Id: ").append(buildId).append("*");
        descriptionBuilder.append('\n');

        if (shouldReportBranchName) {
            descriptionBuilder.append("*Branch Name: ").append(branchName).append("*");
            descriptionBuilder.append('\n');
        }

        // No link is added when buildId is null or empty; otherwise useBitbucketPipelines decides
        // the URL layout.
        if (StringUtils.isNotEmpty(buildId)) {
            if (useBitbucketPipelines) {
                descriptionBuilder.append(String.format("[Test Artifacts link|%s/addon/pipelines/home#!/results/%s]",
                        buildServerUrl, buildId));
            } else {
                descriptionBuilder.append(String.format("[Test Artifacts link|%s/browse/%s/artifact]",
                        buildServerUrl, buildId));
            }
        }

        descriptionBuilder.append("{noformat}");
        descriptionBuilder.append('\n');
        // Only defined options are logged, each followed by a newline. If every run passed, the
        // block holds only blank lines.
        testFailures.stream().filter(Maybe::isDefined).forEach(failure -> {
            descriptionBuilder.append(createFailureLog(failure.get()));
            descriptionBuilder.append('\n');
        });
        descriptionBuilder.append('\n');
        descriptionBuilder.append("{noformat}");
        return descriptionBuilder.toString();
    }

    private String createFailureLog(final Failure failure) {
        return prepareMessagePrefix(failure) + prepareMessageBody(failure);
    }

    private static String prepareMessagePrefix(final Failure failure) {
        // A failure that caused the build failure gets a leading BUILD FAILURE line.
        return failure.causedBuildFailure() ? "BUILD FAILURE\n" : "";
    }

    /**
     * The message comes first, then the full stack trace of the failure's exception as produced by
     * ExceptionUtils.getStackTrace.
     */
    private static String prepareMessageBody(final Failure failure) {
        return "Exception - " + failure.getMessage() + "\n" +
                ExceptionUtils.getStackTrace(failure.getException());
    }
}

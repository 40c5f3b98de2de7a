package com.atlassian.test.reporting;

import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.google.common.annotations.VisibleForTesting;

import io.atlassian.fugue.Option;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides per build type whether a flaky test's Jira ticket is only looked up, updated or created.
 * Without credentials no Jira call is made at all.
 */
public class JiraReporter {

    private static final String BUILD_SERVER_URL_PROPERTY = "junitflakylistener.buildServerUrl";
    private static final Logger log = LoggerFactory.getLogger(JiraReporter.class);

    private final JUnitFlakyTestConfiguration configuration;
    private final Function<Collection<Option<Failure>>, String> jiraMessageRenderer;

    public JiraReporter(final JUnitFlakyTestConfiguration configuration) {
        this(configuration, FlakyTestIssueCreatorPropertiesLoader.loadProperties());
    }

    @VisibleForTesting
    JiraReporter(final JUnitFlakyTestConfiguration configuration, final FlakyTestIssueCreatorProperties properties) {
        this.configuration = configuration;
        // determine the build server through a system property or fallback to the one in the properties file
        String buildServerUrl = StringUtils.isNotEmpty(System.getProperty(BUILD_SERVER_URL_PROPERTY, ""))
                ? System.getProperty(BUILD_SERVER_URL_PROPERTY)
                : properties.getBambooServerUrl();
        // The renderer is fixed at construction. The branch name is put into messages only when
        // shouldReportBranchName is set.
        this.jiraMessageRenderer = configuration.shouldReportBranchName() ?
                new JiraMessageRenderer(configuration.runnerId(), buildServerUrl, configuration.getBranchName()) :
                new JiraMessageRenderer(configuration.runnerId(), buildServerUrl);
    }

    /**
     * Tries to find an existing Jira ticket for the specified flaky test and, depending on the configuration and the current environment,
     * might create or update a Jira ticket as a consequence of the <code>message</code> passed in input.
     * <p>
     * This method performs different side effects depending upon the configuration and the environment:
     * - on a branch build, it might propagate back an exception if the test is not known as flaky with the intention to mark the build as failed,
     *   and it might update an existing JIRA ticket; it never creates JIRA tickets
     * - on any other build, it might create or update JIRA tickets if issue creation is enabled
     *
     * @param fullTestName the name of the test that is executed
     * @param message  the message to attach to the Jira ticket in case it is found/created
     * @return <code>Optional.empty()</code> if a Jira ticket could not be found or if the current environment/configuration
     * is such that the ticket should not been created anyway.
     * An <code>Optional</code> that <b>might</b> contain a Jira ticket in case it was retrieved during the execution of the desired side effects.
     * An exception might be thrown if deemed appropriate on the basis of the configuration.
     */
    public Optional<String> handleFlakyTest(final String fullTestName, final String message) {
        // Without credentials a known flake cannot be told from a new one, so no branch or master
        // handling runs.
        if (!FlakyTestIssueCreator.isConfigured()) {
            log.info("Found test {} to be flaky but unable to confirm if test is already known due to lack of JIRA credentials.", fullTestName);
            return Optional.empty();
        }
        // Branch builds never create tickets. The branch handler sits outside any try, so its
        // NewFlakyTestException reaches the caller. Its returned key is discarded, and the key is
        // looked up again below.
        if (configuration.isBranchBuild()) {
            if (configuration.shouldUpdateIssueOnBranches() || configuration.shouldFailBranchWithNewFlakes()) {
                // propagates any exception
                handleFlakyTestOnBranchBuilds(fullTestName, message);
            }
            // Lookup failures here become empty and are not reported, unlike failures in the
            // branch handler.
            try (FlakyTestIssueCreator flakyTestIssueCreator = FlakyTestIssueCreatorFactory.createInstance()) {
                return flakyTestIssueCreator.findFirstFlakyTestIssue(fullTestName).map(x -> x.getKey()).toOptional();
            } catch (Exception e) {
                return Optional.empty();
            }
        }
        // Only non-branch builds with creation enabled can create a ticket.
        if (configuration.shouldCreateJiraTicket()) {
            return handleFlakyTestOnMaster(fullTestName, message);
        }
        log.info("Issue creation disabled, not creating tickets for flaky tests");
        try (FlakyTestIssueCreator flakyTestIssueCreator = FlakyTestIssueCreatorFactory.createInstance()) {
            return flakyTestIssueCreator.findFirstFlakyTestIssue(fullTestName).map(x -> x.getKey()).toOptional();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Renders the failures with the renderer fixed at construction, then follows the same rules as
     * the String overload.
     */
    public Optional<String> handleFlakyTest(final String fullTestName, final Collection<Option<Failure>> failures) {
        return handleFlakyTest(fullTestName, jiraMessageRenderer.apply(failures));
    }

    /**
     * Exceptions from the lookup or the update propagate to the caller.
     */
    private Optional<String> handleFlakyTestOnBranchBuilds(final String fullTestName, final String message) {
        try (FlakyTestIssueCreator creator = FlakyTestIssueCreatorFactory.createInstance()) {
            Option<Issue> existingIssueOrNone = creator.findFirstFlakyTestIssue(fullTestName);
            // A test with no ticket fails the branch only when shouldFailBranchWithNewFlakes is set.
            // Otherwise it is silently ignored.
            if (existingIssueOrNone.isEmpty() && configuration.shouldFailBranchWithNewFlakes()) {
                log.info("Test {} is not known as flaky, preventing the branch build from going green...", fullTestName);
                throw new NewFlakyTestException("Test " + fullTestName
                        + " showed a flaky behaviour (failed first and passed in the second run) but is not known to be flaky. "
                        + "If you've just written this test, please carefully review the test itself and make sure it is reliable before adding it to master.");
            }
            if (!existingIssueOrNone.isEmpty() && configuration.shouldUpdateIssueOnBranches()) {
                Issue ticket = existingIssueOrNone.get();
                log.info("Test {} is known to be flaky and tracked as {}; reporting it is still happening", fullTestName, ticket.getSelf());
                creator.updateExistingIssue(ticket, message);
                return Optional.of(ticket.getKey());
            }
            return Optional.empty();
        }
    }

    private Optional<String> handleFlakyTestOnMaster(final String fullTestName, final String message) {
        try (FlakyTestIssueCreator flakyTestIssueCreator = FlakyTestIssueCreatorFactory.createInstance()) {
            Option<Issue> existingIssueOrNone = flakyTestIssueCreator.findFirstFlakyTestIssue(fullTestName);
            if (existingIssueOrNone.isEmpty()) {
                log.info("Test {} is not known as flaky, reporting it...", fullTestName);
                BasicIssue issue = flakyTestIssueCreator.createJiraIssueForFlakyTest(fullTestName, message);
                log.info("Flaky test {} tracked as {}", fullTestName, issue.getSelf());
                return Optional.of(issue.getKey());
            } else {
                Issue issue = existingIssueOrNone.get();
                log.info("Test {} is known to be flaky and tracked as {}; reporting it is still happening...", fullTestName, issue.getSelf());
                // Reopen first, because the kind of update depends on whether a closed ticket was
                // just reopened.
                boolean issueWasReopened = flakyTestIssueCreator.reopenIssueIfClosed(issue);
                if (issueWasReopened) {
                    flakyTestIssueCreator.updateExistingReopenedIssue(issue, message);
                } else {
                    flakyTestIssueCreator.updateExistingIssue(issue, message);
                }
                return Optional.of(issue.getKey());
            }
        } catch (Exception e) {
            // The full stack trace is logged only at debug level. Any failure gives empty, so
            // reporting never stops the test run.
            if (log.isDebugEnabled()) {
                log.debug("Cannot create or update flaky test ticket", e);
            } else {
                log.warn("Cannot create or update flaky test ticket (reason: {})", e.getMessage());
            }
            return Optional.empty();
        }
    }
}

/*
 * Collects flaky test names with their Jira issue keys during a run. At the end it rewrites the
 * matching test sources with FlakeyTransform, pushes the working tree to a new branch and opens a
 * pull request. testFlaked only records pairs, and testRunFinished reads them, so every testFlaked
 * call must come before it. Failures while pushing or opening the pull request are logged and not
 * thrown.
 */
package com.atlassian.test.reporting;

import com.atlassian.Properties;
import com.atlassian.code.transforms.add.annotation.FlakeyTransform;
import com.atlassian.concurrent.GoChanReader;
import com.atlassian.stash.BitBucketServer;
import com.atlassian.test.reporting.repo.tools.TransformTestNamesToSpoonParams;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceTranformListenerImpl implements SourceTranformListener {
    private static Logger LOG = LoggerFactory.getLogger(SourceTranformListenerImpl.class);

    private final BitBucketServer.Repo stashRepo;

    public SourceTranformListenerImpl(BitBucketServer.Repo stashRepo) {
        this.stashRepo = stashRepo;
    }

    /**
     * Keyed by test name, so a test reported twice keeps only its last issue key; TreeMap keeps
     * the names sorted.
     */
    private final Map<String, String> testNameIssueKeyPairs = new TreeMap<>();

    @Override
    public void testFlaked(final String testName, final String jiraIssueKey) {
        testNameIssueKeyPairs.put(testName, jiraIssueKey);
    }

    @Override
    public void testRunFinished() {
        // With no flaky test there is nothing to annotate, push or propose.
        if (testNameIssueKeyPairs.isEmpty()) {
            return;
        }

        // The current working directory is taken as the git root that the test names are resolved
        // against.
        final File gitRoot = new File(".").getAbsoluteFile();

        final GoChanReader<FlakeyTransform.Params> q =
                new TransformTestNamesToSpoonParams().apply(gitRoot, testNameIssueKeyPairs);

        try {

            final FlakeyTransform f = new FlakeyTransform();
            // Each params item from the reader is applied to the sources in turn; an
            // InterruptedException from here or the push steps is caught by the outer try.
            q.forEach(e -> f.accept(e));

            try {

                // A random UUID suffix gives each run its own branch, such as fixing-master/flaky-
                // followed by a fresh UUID, so runs never reuse a branch.
                String upstreamBranch = "fixing-master/flaky-" + UUID.randomUUID().toString();

                // The origin is configured before the push and pull request, which both go through
                // it.
                stashRepo.setOriginURL();
                stashRepo.pushWorkspace(upstreamBranch);

                stashRepo
                        .openPullRequestFrom(upstreamBranch)
                        .withReviewers(Properties.reviewerUserName())
                        .withOAuth(Properties.oauthToken())
                        .perform();

            } catch (URISyntaxException | IOException | RuntimeException e) {
                LOG.error("While pushing / opening PR", e);
            }

        } catch (InterruptedException e) {
            LOG.error("Interrupted, probably a bad thing happened.", e);
        }
    }
}

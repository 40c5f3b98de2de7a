/*
 * Chooses how flaky-test reports become source changes. The factory returns a repository-backed
 * SourceTranformListenerImpl when the project and slug properties are set and the repository
 * builder succeeds; otherwise it falls back to NilSourceTranformListener. Callers report each
 * flaky test through testFlaked, then call testRunFinished once.
 */
package com.atlassian.test.reporting;

import com.atlassian.Properties;
import com.atlassian.stash.BitBucketServer;
import com.atlassian.stash.GitShim;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SourceTranformListener {
    static Logger log = LoggerFactory.getLogger(SourceTranformListener.class);

    public static SourceTranformListener tryInstansiate() {

        // Both project and slug must be non-empty; if either is missing, no repository is built.
        if (StringUtils.isEmpty(Properties.repoProject()) || StringUtils.isEmpty(Properties.repoSlug())) {
            return new NilSourceTranformListener();
        }

        try {
            return new SourceTranformListenerImpl(
                    BitBucketServer.withGit(new GitShim(Properties.repoWorkingDir()))
                            .withUser(Properties.repoUserName(), Properties.repoUserEmail())
                            .forRepo(Properties.repoProject(), Properties.repoSlug())
                            .build());

        } catch (IllegalArgumentException e) {

            // Invalid repository settings are logged as a warning with only the message, no stack
            // trace.
            log.warn(e.getMessage());
            return new NilSourceTranformListener();

        } catch (Exception e) {

            // Every other Exception is logged with its stack trace, so creating the listener does
            // not fail the caller.
            log.error("Bulkhead caught: ", e);
            return new NilSourceTranformListener();
        }
    }

    void testFlaked(String testName, String jiraIssueKey);

    void testRunFinished();
}

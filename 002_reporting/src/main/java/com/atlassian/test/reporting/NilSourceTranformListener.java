package com.atlassian.test.reporting;

/**
 * Used when flaky tests are not to be annotated in the source: does nothing.
 */
public class NilSourceTranformListener implements SourceTranformListener {
    @Override
    public void testFlaked(String testName, String jiraIssueKey) {
    }

    @Override
    public void testRunFinished() {
    }
}

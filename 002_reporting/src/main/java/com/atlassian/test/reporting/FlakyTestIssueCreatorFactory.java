package com.atlassian.test.reporting;

public final class FlakyTestIssueCreatorFactory {
    private FlakyTestIssueCreatorFactory() {
    }

    /**
     * A creator for the settings as loaded now.
     */
    public static FlakyTestIssueCreator createInstance() {
        return new FlakyTestIssueCreator(FlakyTestIssueCreatorPropertiesLoader.loadProperties());
    }
}

/*
 * Holds the fixed settings for flaky-test reporting: runner and branch identity, whether to create
 * or update issues, the flaky-list file path, the statsd endpoint and the per-session failure
 * limit. fromSystemProperties reads each setting from a junitflakylistener.* system property and
 * falls back to the same defaults the builder starts with. The builder is the only caller of the
 * private constructor. Branch-dependent answers are worked out on each call by matching branchName
 * against branchNameRegExp, and the verbose-logging flag is read live from system properties
 * rather than stored.
 */
package com.atlassian.test.reporting;

import com.google.common.base.MoreObjects;

/**
 * All fields are final and set once by the constructor, and nothing changes them afterwards.
 */
public final class JUnitFlakyTestConfiguration {
    private static final String RUNNER_ID_PROPERTY = "junitflakylistener.runnerId";
    private static final String BRANCH_NAME_PROPERTY = "junitflakylistener.branchName";
    private static final String CREATE_FLAKY_TEST_TICKET_PROPERTY = "junitflakylistener.trackFlakyTest";
    private static final String UPDATE_FLAKY_TEST_TICKET_ON_BRANCH_PROPERTY = "junitflakylistener.updateIssueOnBranches";
    private static final String FAIL_BRANCH_WITH_NEW_FLAKES_PROPERTY = "junitflakylistener.failBranchWithNewFlakes";
    private static final String RESTRICT_REPORTING_TO_BRANCHES_PROPERTY = "junitflakylistener.trackFlakyTestOnBranchesRegExp";
    private static final String FLAKY_TEST_FILE_PATH_PROPERTY = "junitflakylistener.flakyTestFilePath";
    private static final String STATSD_PREFIX_PROPERTY = "junitflakylistener.statsdPrefix";
    private static final String STATSD_HOST_PROPERTY = "junitflakylistener.statsdHost";
    private static final String STATSD_PORT_PROPERTY = "junitflakylistener.statsdPort";
    private static final String REPORT_BRANCH_NAME_PROPERTY = "junitflakylistener.reportBranchName";
    private static final String REPORT_ALL_FAILURES_PROPERTY = "junitflakylistener.reportAllFailures";
    private static final String MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION_PROPERTY = "junitflakylistener.maxFailuresReportedToJiraPerSession";
    private static final String VERBOSE_TEST_LOGGING_PROPERTY = "junitflakylistener.deprecatedVerboseTestLogging";

    private static final String DEFAULT_FLAKY_TESTS_FILE_PATH = "target/flakyTests.txt";
    /**
     * This regex matches every branch name, the empty default included, so by default issue
     * creation is not restricted and isBranchBuild is false.
     */
    private static final String ALLOW_ANY_BRANCH = ".*";
    private static final String DEFAULT_STATSD_HOST = "statsd.metrics.example";
    private static final int DEFAULT_STATSD_PORT = 8125;
    /**
     * 0 is the fallback for a missing, non-numeric or negative limit; on its own it does not turn
     * limiting on.
     */
    private static final int DEFAULT_MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION = 0;

    private final String runnerId;
    private final String branchName;
    private final boolean issueCreationEnabled;
    private final boolean updateIssueOnBranches;
    private final boolean failBranchWithNewFlakes;
    private final String branchNameRegExp;
    private final String flakyTestFileLocation;
    private final String statsdPrefix;
    private final String statsdHost;
    private final int statsdPort;
    private final boolean reportBranchName;
    private final boolean reportAllFailures;
    /**
     * This comes from the same property as maxFailuresReportedToJiraPerSession but is decided
     * separately: only a positive integer enables it.
     */
    private final boolean limitFailuresReportedToJiraPerSessionEnabled;
    private final int maxFailuresReportedToJiraPerSession;

    private JUnitFlakyTestConfiguration(
            String runnerId,
            String branchName,
            boolean issueCreationEnabled,
            boolean updateIssueOnBranches,
            boolean failBranchWithNewFlakes,
            String branchNameRegExp,
            String flakyTestFileLocation,
            String statsdPrefix,
            String statsdHost,
            int statsdPort,
            boolean reportBranchName,
            boolean reportAllFailures,
            boolean limitFailuresReportedToJiraPerSessionEnabled,
            int maxFailuresReportedToJiraPerSession) {
        this.runnerId = runnerId;
        this.branchName = branchName;
        this.issueCreationEnabled = issueCreationEnabled;
        this.updateIssueOnBranches = updateIssueOnBranches;
        this.failBranchWithNewFlakes = failBranchWithNewFlakes;
        this.branchNameRegExp = branchNameRegExp;
        this.flakyTestFileLocation = flakyTestFileLocation;
        this.statsdPrefix = statsdPrefix;
        this.statsdHost = statsdHost;
        this.statsdPort = statsdPort;
        this.reportBranchName = reportBranchName;
        this.reportAllFailures = reportAllFailures;
        this.limitFailuresReportedToJiraPerSessionEnabled = limitFailuresReportedToJiraPerSessionEnabled;
        this.maxFailuresReportedToJiraPerSession = maxFailuresReportedToJiraPerSession;
    }

    /**
     * Each setting is read once here, so changing a system property later has no effect on the
     * returned object, except for the verbose flag. trackFlakyTest uses Boolean.getBoolean, so
     * "TRUE" also enables it, while the other flags compare with "true" case-sensitively.
     * updateIssueOnBranches and failBranchWithNewFlakes default to true when absent but become
     * false for any other value such as "yes" or "TRUE", and reportBranchName and
     * reportAllFailures are true only for exactly "true".
     */
    public static JUnitFlakyTestConfiguration fromSystemProperties() {
        // A non-numeric statsdPort property makes withStatsdPort throw NumberFormatException, so
        // no configuration is produced. The failure-limit property, by contrast, falls back
        // quietly through the two helpers below.
        return new JUnitFlakyTestConfigurationBuilder()
                .withRunnerId(System.getProperty(RUNNER_ID_PROPERTY, ""))
                .withBranchName(System.getProperty(BRANCH_NAME_PROPERTY, ""))
                .withCreateIssue(Boolean.getBoolean(CREATE_FLAKY_TEST_TICKET_PROPERTY))
                .withUpdateIssueOnBranches("true".equals(System.getProperty(UPDATE_FLAKY_TEST_TICKET_ON_BRANCH_PROPERTY, "true")))
                .withFailBranchWithNewFlakes("true".equals(System.getProperty(FAIL_BRANCH_WITH_NEW_FLAKES_PROPERTY, "true")))
                .withFailBuildOnBranches(System.getProperty(RESTRICT_REPORTING_TO_BRANCHES_PROPERTY, ALLOW_ANY_BRANCH))
                .withFlakyTestFileLocation(System.getProperty(FLAKY_TEST_FILE_PATH_PROPERTY, DEFAULT_FLAKY_TESTS_FILE_PATH))
                .withStatsdPrefix(System.getProperty(STATSD_PREFIX_PROPERTY, ""))
                .withStatsdHost(System.getProperty(STATSD_HOST_PROPERTY, DEFAULT_STATSD_HOST))
                .withStatsdPort(System.getProperty(STATSD_PORT_PROPERTY, Integer.toString(DEFAULT_STATSD_PORT)))
                .withReportBranchName("true".equals(System.getProperty(REPORT_BRANCH_NAME_PROPERTY, "false")))
                .withReportAllFailures("true".equals(System.getProperty(REPORT_ALL_FAILURES_PROPERTY, "false")))
                .withLimitFailuresReportedToJiraPerSessionEnabled(isValidMaxFailuresReportedToJiraPerSessionProvided())
                .withMaxFailureReportedToJiraPerSession(getMaxFailuresReportedToJiraPerSessionFromSystemProperty())
                .create();
    }

    public static JUnitFlakyTestConfigurationBuilder builder() {
        return new JUnitFlakyTestConfigurationBuilder();
    }

    public String runnerId() {
        return runnerId;
    }

    /**
     * Creation needs both the flag and a branch match. For example, with regExp
     * "master|release-.*" the branch "release-2" creates issues and "feature-x" does not.
     */
    public boolean shouldCreateJiraTicket() {
        return issueCreationEnabled && currentBranchNameMatchesRestriction();
    }

    public boolean shouldUpdateIssueOnBranches() {
        return updateIssueOnBranches;
    }

    public boolean shouldFailBranchWithNewFlakes() {
        return failBranchWithNewFlakes;
    }

    /**
     * A branch build is any branch that does not match the restriction; with the default ".*" this
     * is always false.
     */
    public boolean isBranchBuild() {
        return !currentBranchNameMatchesRestriction();
    }

    private boolean currentBranchNameMatchesRestriction() {
        // String.matches needs the whole name to match, not a substring, and compiles the pattern
        // on every call. An invalid regExp therefore throws PatternSyntaxException here rather
        // than when the configuration is built.
        return branchName.matches(branchNameRegExp);
    }

    public String flakyTestFileLocation() {
        return flakyTestFileLocation;
    }

    public String statsdPrefix() {
        return statsdPrefix;
    }

    public String statsdHost() {
        return statsdHost;
    }

    public int statsdPort() {
        return statsdPort;
    }

    public String getBranchName() {
        return branchName;
    }

    public boolean shouldReportBranchName() {
        return reportBranchName;
    }

    public boolean shouldReportAllFailures() {
        return reportAllFailures;
    }

    public boolean shouldLimitFailuresReportedToJiraPerSession() {
        return limitFailuresReportedToJiraPerSessionEnabled;
    }

    public int getMaxFailuresReportedToJiraPerSession() {
        return maxFailuresReportedToJiraPerSession;
    }

    /**
     * This is read from the system property on every call instead of a field, so it can change
     * during a run and does not appear in toString. Boolean.getBoolean treats only "true",
     * ignoring case, as enabled.
     */
    @Deprecated
    public boolean isVerboseLoggingEnabled() {
        return Boolean.getBoolean(VERBOSE_TEST_LOGGING_PROPERTY);
    }

    @Override
    public String toString() {
        // The listener logs this text before any test starts, and it lists all fourteen stored
        // settings.
        return MoreObjects.toStringHelper(this)
                .add("runnerId", runnerId)
                .add("branchName", branchName)
                .add("issueCreationEnabled", issueCreationEnabled)
                .add("updateIssueOnBranches", updateIssueOnBranches)
                .add("failBranchWithNewFlakes", failBranchWithNewFlakes)
                .add("branchNameRegExp", branchNameRegExp)
                .add("flakyTestFileLocation", flakyTestFileLocation)
                .add("statsdPrefix", statsdPrefix)
                .add("statsdHost", statsdHost)
                .add("statsdPort", statsdPort)
                .add("reportBranchName", reportBranchName)
                .add("reportAllFailures", reportAllFailures)
                .add("limitFailuresReportedToJiraPerSessionEnabled", limitFailuresReportedToJiraPerSessionEnabled)
                .add("maxFailuresReportedToJiraPerSession", maxFailuresReportedToJiraPerSession)
                .toString();
    }

    /**
     * Enables the limit only for a positive integer: "5" gives true, while "", "0", "-3" and "abc"
     * all give false.
     */
    private static boolean isValidMaxFailuresReportedToJiraPerSessionProvided() {
        String maxFailuresReportedToJiraPerSession = System.getProperty(MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION_PROPERTY, "");
        if ("".equals(maxFailuresReportedToJiraPerSession)) {
            return false;
        }
        try {
            int maxFailures = Integer.parseInt(maxFailuresReportedToJiraPerSession);
            return maxFailures > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Parses the same property with fallbacks: "5" gives 5, "-3" is clamped to 0, and "" or "abc"
     * give the default 0. Since limiting is enabled only for positive values, a 0 from here is
     * never an active limit when the configuration comes from system properties.
     */
    private static int getMaxFailuresReportedToJiraPerSessionFromSystemProperty() {
        String maxFailuresReportedToJiraPerSession = System.getProperty(MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION_PROPERTY, "");
        if ("".equals(maxFailuresReportedToJiraPerSession)) {
            return DEFAULT_MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION;
        }
        try {
            int maxFailures = Integer.parseInt(maxFailuresReportedToJiraPerSession);
            return Math.max(maxFailures, 0);
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION;
        }
    }

    /**
     * Fields start at the same defaults fromSystemProperties uses for absent properties, so a
     * builder with no calls gives the same settings as an empty property set.
     */
    public static class JUnitFlakyTestConfigurationBuilder {
        private String runnerId = "";
        private boolean issueCreationEnabled = false;
        private boolean updateIssueOnBranches = true;
        private boolean failBranchWithNewFlakes = true;
        private String flakyTestFileLocation = DEFAULT_FLAKY_TESTS_FILE_PATH;
        private String branchName = "";
        private String branchNameRegExp = ALLOW_ANY_BRANCH;
        private String statsdPrefix = "";
        private String statsdHost = DEFAULT_STATSD_HOST;
        private int statsdPort = DEFAULT_STATSD_PORT;
        private boolean reportBranchName = false;
        private boolean reportAllFailures = false;
        /**
         * This is independent of the max below: enabling it with the max left at 0 makes the
         * listener skip issue reporting from the first failing run on, since 1 > 0.
         */
        private boolean limitFailuresReportedToJiraPerSessionEnabled = false;
        private int maxFailureReportedToJiraPerSession = DEFAULT_MAX_FAILURES_REPORTED_TO_JIRA_PER_SESSION;

        public JUnitFlakyTestConfigurationBuilder withRunnerId(String runnerId) {
            this.runnerId = runnerId;
            return this;
        }

        /**
         * These are shortcuts for withCreateIssue(true) and withCreateIssue(false).
         */
        public JUnitFlakyTestConfigurationBuilder withIssueCreationEnabled() {
            return withCreateIssue(true);
        }

        public JUnitFlakyTestConfigurationBuilder withIssueCreationDisabled() {
            return withCreateIssue(false);
        }

        public JUnitFlakyTestConfigurationBuilder withCreateIssue(boolean issueCreationEnabled) {
            this.issueCreationEnabled = issueCreationEnabled;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withBranchName(String branchName) {
            this.branchName = branchName;
            return this;
        }

        /**
         * Sets the branch regular expression used by shouldCreateJiraTicket and isBranchBuild; it
         * is compiled only when those methods are called.
         */
        public JUnitFlakyTestConfigurationBuilder withFailBuildOnBranches(String branchNameRegExp) {
            this.branchNameRegExp = branchNameRegExp;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withFailBranchWithNewFlakes(boolean failBranchWithNewFlakes) {
            this.failBranchWithNewFlakes = failBranchWithNewFlakes;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withFlakyTestFileLocation(String flakyTestFileLocation) {
            this.flakyTestFileLocation = flakyTestFileLocation;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withUpdateIssueOnBranches(boolean updateIssueOnBranches) {
            this.updateIssueOnBranches = updateIssueOnBranches;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withStatsdPrefix(String statsdPrefix) {
            this.statsdPrefix = statsdPrefix;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withStatsdHost(String statsdHost) {
            this.statsdHost = statsdHost;
            return this;
        }

        /**
         * The port arrives as text and is parsed here, so "8125" is stored as 8125 and a value
         * like "81a" throws NumberFormatException from this call.
         */
        public JUnitFlakyTestConfigurationBuilder withStatsdPort(String statsdPort) {
            this.statsdPort = Integer.parseInt(statsdPort);
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withReportBranchName(boolean reportBranchName) {
            this.reportBranchName = reportBranchName;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withReportAllFailures(boolean reportAllFailures) {
            this.reportAllFailures = reportAllFailures;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withLimitFailuresReportedToJiraPerSessionEnabled(boolean limitFailuresReportedToJiraPerSessionEnabled) {
            this.limitFailuresReportedToJiraPerSessionEnabled = limitFailuresReportedToJiraPerSessionEnabled;
            return this;
        }

        public JUnitFlakyTestConfigurationBuilder withMaxFailureReportedToJiraPerSession(int maxFailureReportedToJiraPerSession) {
            this.maxFailureReportedToJiraPerSession = maxFailureReportedToJiraPerSession;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current fields, so the builder can be
         * changed and reused for another configuration.
         */
        public JUnitFlakyTestConfiguration create() {
            return new JUnitFlakyTestConfiguration(
                    runnerId,
                    branchName,
                    issueCreationEnabled,
                    updateIssueOnBranches,
                    failBranchWithNewFlakes,
                    branchNameRegExp,
                    flakyTestFileLocation,
                    statsdPrefix,
                    statsdHost,
                    statsdPort,
                    reportBranchName,
                    reportAllFailures,
                    limitFailuresReportedToJiraPerSessionEnabled,
                    maxFailureReportedToJiraPerSession);
        }
    }
}

/*
 * Tracks the outcome of every test run in a session and decides which tests to report as flaky.
 * The runner is expected to call beforeAllTests once, then for each test beforeTestStart,
 * optionally reportFailure, and afterTestFinish, and finally afterAllTests. Each finished run
 * stores its failure, or none for a pass, under a "class#method" key, and a key that holds both
 * kinds is flaky. Reports go to the statsd, issue and source-transform collaborators as tests
 * finish, and afterAllTests writes the final flaky list to a file. Reporter errors are logged
 * rather than thrown, except NewFlakyTestException and, when explodeOnError is set,
 * source-transform errors.
 */
package com.atlassian.test.reporting;

import com.atlassian.Properties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.atlassian.fugue.Maybe;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Suppliers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class collects information about all of the failed test outcomes.
 * It is used to limit the report of flaky tests,
 * and also supports the case when all failures should be reported (including non-flaky ones).
 * <p>
 * A test is considered flaky when it has both a passing and a failing outcome recorded.
 */
public final class FlakyTestListener {

    private static final Logger log = LoggerFactory.getLogger(FlakyTestListener.class);

    /**
     * Every recorded outcome per test key: Option.none() for a passing run, the failure for a
     * failing one. HashMultimap keeps equal entries for a key only once, which does not change the
     * presence checks in isFlakyTest.
     */
    private final Multimap<String, Option<Failure>> flakyTests =
            Multimaps.synchronizedMultimap(HashMultimap.create());
    /**
     * Number of failing runs finished so far in the session, reruns of the same test included. It
     * is never reset, and shouldSkipJiraReporting compares it with the per-session limit.
     */
    private final AtomicInteger failuresCounter = new AtomicInteger(0);

    private final Supplier<JUnitFlakyTestConfiguration> configuration;
    private final Supplier<FileReporter> fileReporter;
    private final Supplier<JiraReporter> jiraReporter;
    private final Supplier<StatsDReporter> statsdReporter;
    private final SourceTranformListener sourceTransform;
    /**
     * Failure of the test now running. beforeTestStart resets it, reportFailure sets it and
     * afterTestFinish reads it, so the three must be called in that order for each test.
     */
    private Option<Failure> currentTestFailure = Option.none();
    private Stopwatch stopwatch;

    /**
     * Everything here is lazy: the configuration is read from system properties on its first
     * get(), and each reporter is built from that same memoized configuration the first time it is
     * used.
     */
    public FlakyTestListener() {
        configuration = Suppliers.memoize(JUnitFlakyTestConfiguration::fromSystemProperties);
        fileReporter = Suppliers.memoize(() -> new FileReporter(configuration.get()));
        jiraReporter = Suppliers.memoize(() -> new JiraReporter(configuration.get()));
        statsdReporter = Suppliers.memoize(() -> new StatsDReporter(configuration.get()));
        // Unlike the reporters, the source-transform listener is obtained right away, when the
        // listener is constructed.
        sourceTransform = SourceTranformListener.tryInstansiate();
    }

    @VisibleForTesting
    FlakyTestListener(
            JUnitFlakyTestConfiguration configuration,
            FileReporter fileReporter,
            JiraReporter jiraReporter,
            StatsDReporter statsdReporter,
            SourceTranformListener sourceTranformListener) {
        // The given instances are wrapped in memoizing suppliers so that the rest of the class
        // treats both constructors alike.
        this.configuration = Suppliers.memoize(() -> configuration);
        this.fileReporter = Suppliers.memoize(() -> fileReporter);
        this.jiraReporter = Suppliers.memoize(() -> jiraReporter);
        this.statsdReporter = Suppliers.memoize(() -> statsdReporter);
        this.sourceTransform = sourceTranformListener;
    }

    public void beforeAllTests() {
        // Calling configuration.get() here forces the system properties to be read before any test
        // starts.
        log.info("Using configuration: {}", configuration.get());
        // A metrics error must never fail the run, so its message is logged at info and its stack
        // trace only at debug.
        try {
            statsdReporter.get().handleBuild();
        } catch (Exception e) {
            // show statsd error, but do not fail tests
            log.info("Error while sending Datadog stats: {}", e.getMessage());
            log.debug("Statsd error", e);
        }
    }

    public void beforeTestStart(final String className, final String methodName) {
        // A fresh stopwatch for each test supplies the verbose timing in afterTestFinish.
        stopwatch = new Stopwatch();
        // Clearing this here stops a failure from the previous test from being attributed to this
        // one.
        currentTestFailure = Option.none();

        if (configuration.get().isVerboseLoggingEnabled()) {
            TestOrderLogger.printTestStartUp(className, methodName);
        }
        try {
            statsdReporter.get().handleTest();
        } catch (Exception e) {
            // show statsd error, but do not fail tests
            log.info("Error while sending Datadog stats: {}", e.getMessage());
            log.debug("Statsd error", e);
        }
    }

    public void afterTestFinish(final String className, final String methodName) {
        // For example, class com.x.FooTest and method bar give the key "com.x.FooTest#bar", which
        // is also the form written to the flaky list.
        final String testName = className + "#" + methodName;

        // The outcome is recorded before shouldReport runs, so the current run already counts in
        // isFlakyTest and in the failure counter.
        flakyTests.put(testName, currentTestFailure);
        incrementFailuresCounterIfNeeded();

        // Trace with report-all off: run 1 of FooTest#bar fails and stores {failure}, which is not
        // flaky. A rerun passes and adds none, so the key becomes flaky and is reported at that
        // second finish, and again at every later finish of the same key.
        if (shouldReport(testName)) {
            log.debug("Test {} is flaky, going to report it to JIRA and StatsD", testName);
            try {
                statsdReporter.get().handleFlakyTest(testName);
                Optional<String> jiraKey = invokeJiraReporter(testName);
                // An empty string is passed when no issue key came back, including when issue
                // reporting was skipped.
                sourceTransform.testFlaked(testName, jiraKey.orElse(""));
            } catch (NewFlakyTestException flakyException) {
                // a new flaky test fails the build: record the broken build before rethrowing
                try {
                    // NewFlakyTestException is caught before the general handler so that, once the
                    // broken build has been sent to statsd, it still escapes and fails the build
                    // instead of being logged and swallowed.
                    statsdReporter.get().handleBrokenBuild();
                } catch (Exception e) {
                    // show statsd error, but do not fail tests
                    log.info("Error while sending Datadog stats: {}", e.getMessage());
                    log.debug("Statsd error", e);
                }
                throw flakyException;
            } catch (Exception e) {
                // show reporting error, but do not fail tests
                log.warn("Error in flaky test listener: {}", e.getMessage());
                log.debug("Error", e);
            }
        }

        if (configuration.get().isVerboseLoggingEnabled()) {
            final String status = currentTestFailure.fold(() -> "PASSED", f -> "FAILED");
            // Milliseconds become seconds, for example 1534 ms becomes 1.534.
            final double testExecutionTime = (double) stopwatch.elapsed() / 1000;

            // Only a failed run prints its failure and trace to standard output.
            currentTestFailure.foreach(failure -> {
                System.out.println(failure.toString());
                System.out.println(failure.getTrace());
            });

            TestOrderLogger.printTestEnd(className, methodName, status, testExecutionTime);
        }
    }

    public void reportFailure(final Failure failure) {
        // note how this function only SETs the failure reported during test run, and IS NOT ACCUMULATIVE
        this.currentTestFailure = Option.some(failure);
    }

    public void afterAllTests() {
        // The list keeps only keys that have both a pass and a failure, so tests that only ever
        // failed are left out even in report-all mode.
        final List<String> flakyTestList = flakyTests
                .keySet()
                .stream()
                .filter(this::isFlakyTest)
                .collect(Collectors.toList());

        fileReporter.get().writeFlakyTestListToFile(flakyTestList);

        try {
            sourceTransform.testRunFinished();
        } catch (Exception e) {
            // show source transform error, but do not fail tests
            log.error("Exception while trying to manage a flaky test", e);
            if (Properties.explodeOnError()) {
                // but do fail if explodeOnError is set
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * True only when at least one passing entry (an empty Option) and one failing entry (a defined
     * Option) are stored. Maybe::isDefined applies because Option implements Maybe.
     */
    private boolean isFlakyTest(String testName) {
        final Collection<Option<Failure>> failures = flakyTests.get(testName);
        return failures.stream().anyMatch(Option::isEmpty) && failures.stream().anyMatch(Maybe::isDefined);
    }

    /**
     * This counts each failing run and is called before shouldReport, so the limit check already
     * sees the current failure.
     */
    private void incrementFailuresCounterIfNeeded() {
        if (currentTestFailure.isDefined()) {
            failuresCounter.incrementAndGet();
        }
    }
    
    /**
     * With report-all on, any failing run is reported, even a test's first failure, and a passing
     * run never is. Otherwise only flaky keys are reported, even when the current run passed.
     */
    private boolean shouldReport(String testName) {
        if (reportAllFailuresEnabled()) {
            return currentTestFailure.isDefined();
        } else {
            return isFlakyTest(testName);
        }
    }

    private Optional<String> invokeJiraReporter(final String testName) {
        // When skipping, the issue reporter is not called at all and the caller gets an empty key.
        return shouldSkipJiraReporting() ?
                Optional.empty() :
                jiraReporter.get().handleFlakyTest(testName, prepareFailures(testName));
    }

    private boolean shouldSkipJiraReporting() {
        // Unless the configuration enabled a positive limit, the issue reporter is called every
        // time.
        if (!configuration.get().shouldLimitFailuresReportedToJiraPerSession()) {
            return false;
        }

        final int failuresSize = failuresCounter.get();

        // The comparison is strictly greater: with a limit of 5, reporting goes ahead while the
        // counter is at most 5 and is skipped from 6 on. Because the counter never resets, the
        // skipping lasts for the rest of the session.
        if (failuresSize > configuration.get().getMaxFailuresReportedToJiraPerSession()) {
            log.warn("Skipping reporting to Jira, as the number of failures {} exceeds the limit of {}", failuresSize, configuration.get().getMaxFailuresReportedToJiraPerSession());
            return true;
        }

        return false;
    }

    private Collection<Option<Failure>> prepareFailures(String testName) {
        // Report-all sends only the current run's outcome. Flaky mode sends every outcome stored
        // for the key, passes included, and the renderer leaves those passes out.
        return reportAllFailuresEnabled() ? Collections.singleton(currentTestFailure) : flakyTests.get(testName);
    }

    private boolean reportAllFailuresEnabled() {
        return configuration.get().shouldReportAllFailures();
    }

    /**
     * Wall-clock timer that starts when the instance is created; elapsed() returns the
     * milliseconds since then.
     */
    private class Stopwatch {
        long start = System.currentTimeMillis();

        long elapsed() {
            final long now = System.currentTimeMillis();
            return now - start;
        }
    }
}

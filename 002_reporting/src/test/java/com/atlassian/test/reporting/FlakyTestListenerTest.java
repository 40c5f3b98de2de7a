/*
 * Checks the rules the FlakyTestListener's jobs rest on, with a real FileReporter and a
 * StatsDReporter over a no-op client, while anonymous subclasses of JiraReporter and
 * NilSourceTranformListener record what they are handed into lists. Each test drives the listener
 * through run, which plays one execution of a test: start, an optional failure, then finish. The
 * assertions then compare the recorded Jira calls, the source-transform notifications and the
 * lines of the flaky-test file. Fields that a test changes, such as jiraAnswer and transformError,
 * are read by the subclasses when they are called, not when the listener is built.
 */
package com.atlassian.test.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.timgroup.statsd.NoOpStatsDClient;

import io.atlassian.fugue.Option;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the listener's jobs rest on, with a Jira reporter that records what it is handed.
 */
public class FlakyTestListenerTest {
    /**
     * Gives each test a fresh directory, so the flaky-test file starts absent and lines never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * What Jira was handed: the test name and the failure messages, passes as "pass".
     */
    private final List<String> jiraCalls = new ArrayList<>();
    /**
     * The key handed back for each test that reaches Jira; tests swap it for a lambda that throws
     * to see which exceptions leave the listener.
     */
    private Function<String, Optional<String>> jiraAnswer = name -> Optional.of("PROJ-1");
    /**
     * Each notification the source transform gets, as "name key"; a reported test with no issue
     * key shows as "name " followed by nothing.
     */
    private final List<String> flaked = new ArrayList<>();
    /**
     * When set, testRunFinished throws it, which plays a source transform that fails at the end of
     * the run.
     */
    private RuntimeException transformError;
    private Path file;

    /**
     * Points the given builder at flaky.txt in the temporary folder and creates the configuration,
     * so every reporter built here shares the same settings.
     */
    private FlakyTestListener listener(JUnitFlakyTestConfiguration.JUnitFlakyTestConfigurationBuilder builder) throws Exception {
        file = folder.getRoot().toPath().resolve("flaky.txt");
        final JUnitFlakyTestConfiguration configuration = builder.withFlakyTestFileLocation(file.toString()).create();
        // The override records the call and answers from jiraAnswer, so no Jira server is
        // contacted; the empty Properties leave every issue setting unset.
        final JiraReporter jira = new JiraReporter(configuration, new FlakyTestIssueCreatorProperties(new java.util.Properties())) {
            @Override
            public Optional<String> handleFlakyTest(String fullTestName, Collection<Option<Failure>> failures) {
                // Each Option is folded to "pass" when empty or to the failure message, then
                // sorted so run order does not matter: a failure "boom" followed by a pass records
                // "[boom, pass]".
                jiraCalls.add(fullTestName + " " + failures.stream().map(f -> f.fold(() -> "pass", Failure::getMessage)).sorted().toList());
                return jiraAnswer.apply(fullTestName);
            }
        };
        final SourceTranformListener sourceTransform = new NilSourceTranformListener() {
            @Override
            public void testFlaked(String testName, String jiraIssueKey) {
                flaked.add(testName + " " + jiraIssueKey);
            }

            @Override
            public void testRunFinished() {
                if (transformError != null) {
                    throw transformError;
                }
            }
        };
        // The Jira and source-transform reporters are the recording subclasses above.
        return new FlakyTestListener(configuration, new FileReporter(configuration), jira,
                new StatsDReporter(configuration, new NoOpStatsDClient()), sourceTransform);
    }

    /**
     * The listener's test name is "a.T#method", while the Failure carries JUnit's "method(a.T)"
     * display form of the same test.
     */
    private static void run(FlakyTestListener listener, String method, String failure) {
        listener.beforeTestStart("a.T", method);
        if (failure != null) {
            listener.reportFailure(new Failure(method + "(a.T)", new AssertionError(failure), false));
        }
        listener.afterTestFinish("a.T", method);
    }

    @After
    public void clearSettings() {
        // fromSystemProperties reads these, so clearing them keeps one test's settings out of the
        // next.
        System.clearProperty("junitflakylistener.maxFailuresReportedToJiraPerSession");
        System.clearProperty("junitflakylistener.explodeOnError");
    }

    @Test
    public void onlyATestThatBothFailedAndPassedIsFlaky() throws Exception {
        // Runs of three tests are interleaved, so results must be grouped by test name across the
        // whole session and not by consecutive runs.
        final FlakyTestListener listener = listener(JUnitFlakyTestConfiguration.builder());
        listener.beforeAllTests();
        run(listener, "flaky", "boom");
        run(listener, "alwaysFails", "x");
        run(listener, "alwaysPasses", null);
        run(listener, "alwaysFails", "y");
        run(listener, "alwaysPasses", null);
        run(listener, "flaky", null);
        listener.afterAllTests();

        // alwaysFails fails twice with different messages and alwaysPasses never fails; neither
        // reaches Jira, because only a test that both failed and passed counts as flaky.
        assertEquals(List.of("a.T#flaky [boom, pass]"), jiraCalls);
        assertEquals(List.of("a.T#flaky PROJ-1"), flaked);
        assertEquals(List.of("a.T#flaky"), Files.readAllLines(file));
    }

    @Test
    public void reportAllFailuresReportsEachFailedRunAloneUpToTheJiraLimit() throws Exception {
        // With reportAllFailures each failed run goes to Jira at once, without waiting for a pass;
        // the limit of 2 caps how many of these calls are made.
        final FlakyTestListener listener = listener(JUnitFlakyTestConfiguration.builder()
                .withReportAllFailures(true)
                .withLimitFailuresReportedToJiraPerSessionEnabled(true)
                .withMaxFailureReportedToJiraPerSession(2));
        // No beforeAllTests or afterAllTests here: the reports below happen as each run finishes.
        run(listener, "a", "first");
        run(listener, "b", null);
        run(listener, "a", "second");
        run(listener, "c", "third");

        // Each call carries only its own run's message; b passes and is never reported, and c's
        // failure would be the third report, past the limit of 2.
        assertEquals(List.of("a.T#a [first]", "a.T#a [second]"), jiraCalls);
        // past the limit the test is still handed on, with no issue key
        assertEquals(List.of("a.T#a PROJ-1", "a.T#a PROJ-1", "a.T#c "), flaked);
    }

    @Test
    public void onlyANewFlakyTestEscapesTheListener() throws Exception {
        final FlakyTestListener listener = listener(JUnitFlakyTestConfiguration.builder());
        // An ordinary exception from Jira is swallowed: t is found flaky on its passing run and
        // that run still finishes normally.
        jiraAnswer = name -> {
            throw new IllegalStateException("Jira is down");
        };
        run(listener, "t", "x");
        run(listener, "t", null);

        jiraAnswer = name -> {
            // A NewFlakyTestException is rethrown instead, out of afterTestFinish of the run that
            // makes u flaky.
            throw new NewFlakyTestException("new " + name);
        };
        run(listener, "u", "x");
        try {
            run(listener, "u", null);
            fail("a new flaky test must fail the build");
        } catch (NewFlakyTestException e) {
            assertEquals("new a.T#u", e.getMessage());
        }
    }

    @Test
    public void aSourceTransformErrorFailsTheRunOnlyWithExplodeOnError() throws Exception {
        // The configuration is built here, before explodeOnError is set below, so the change in
        // behaviour shows that the property is read when afterAllTests runs.
        final FlakyTestListener listener = listener(JUnitFlakyTestConfiguration.builder());
        run(listener, "t", "x");
        run(listener, "t", null);
        transformError = new IllegalStateException("push failed");
        // Without explodeOnError the transform's exception is swallowed.
        listener.afterAllTests();
        System.setProperty("junitflakylistener.explodeOnError", "true");
        try {
            listener.afterAllTests();
            fail("explodeOnError must fail the run");
        } catch (RuntimeException e) {
            // The transform's exception arrives wrapped, as the cause of a RuntimeException.
            assertEquals(transformError, e.getCause());
        }
        // After two afterAllTests calls the file still holds a.T#t once.
        assertEquals(List.of("a.T#t"), Files.readAllLines(file));
    }

    @Test
    public void maxFailuresReportedToJiraIsOnlyAPositiveNumber() {
        // Each row is the property value, whether the limit is then on, and the resulting maximum;
        // only a positive number within int range turns it on, so 99999999999, 0, -2, text and an
        // empty string all give off and 0.
        for (String[] c : new String[][] {{"5", "true", "5"}, {"0", "false", "0"}, {"-2", "false", "0"},
                {"abc", "false", "0"}, {"99999999999", "false", "0"}, {"", "false", "0"}}) {
            System.setProperty("junitflakylistener.maxFailuresReportedToJiraPerSession", c[0]);
            final JUnitFlakyTestConfiguration configuration = JUnitFlakyTestConfiguration.fromSystemProperties();
            // c[0] is the assertion message, so a failing row names its input.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), configuration.shouldLimitFailuresReportedToJiraPerSession());
            assertEquals(c[0], Integer.parseInt(c[2]), configuration.getMaxFailuresReportedToJiraPerSession());
        }
        // A builder that is never given a limit leaves it off.
        assertFalse(JUnitFlakyTestConfiguration.builder().create().shouldLimitFailuresReportedToJiraPerSession());
    }
}

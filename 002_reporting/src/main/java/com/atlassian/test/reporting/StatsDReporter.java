package com.atlassian.test.reporting;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsDReporter {
    private static final Logger log = LoggerFactory.getLogger(StatsDReporter.class);

    /**
     * Appended to every counter sent.
     */
    private static final String SFX_TAG = "obs_sfx_enable:true";
    private final JUnitFlakyTestConfiguration configuration;
    private final StatsDClient statsd;

    public StatsDReporter(JUnitFlakyTestConfiguration configuration) {
        this(configuration, createStatsdClient(configuration));
    }

    /**
     * Allows a ready-made client to be supplied in place of the one built from configuration.
     */
    public StatsDReporter(
            JUnitFlakyTestConfiguration configuration, StatsDClient statsDClient) {
        this.configuration = configuration;
        this.statsd = statsDClient;

        // With an empty prefix the client is still built, but incrementCounter never sends
        // anything.
        if (configuration.statsdPrefix().isEmpty()) {
            log.warn(
                    "statsd prefix is not set so metrics will not be sent to {}:{}",
                    configuration.statsdHost(),
                    configuration.statsdPort());
        }
    }

    /**
     * Called when a flaky test is detected.
     *
     * @param fullTestName the full name of the test which is flaky
     */
    public void handleFlakyTest(String fullTestName) {
        // Example: "a.B#c" is sent as tags ["test-name:a.B#c", "obs_sfx_enable:true"].
        incrementCounter(
                "tests.flakytest",
                Collections.singletonList(String.format("test-name:%s", fullTestName)));
    }

    /**
     * Called when a test is run (it may be healthy, so not necessarily a flaky test)
     */
    public void handleTest() {
        incrementCounter("tests.testrun");
    }

    /**
     * Called whenever a Junit build was run.
     * Note that this method does NOT do anything to report the result status
     * of the junit build run - in the case of success or failure.
     */
    public void handleBuild() {
        incrementCounter("tests.buildrun");
    }

    /**
     * Counts builds reported as broken.
     */
    public void handleBrokenBuild() {
        incrementCounter("tests.brokenbuild");
    }

    /**
     * Sends only the metric, with no extra tags besides the default one.
     *
     * @param aspect the metric name
     */
    private void incrementCounter(String aspect) {
        incrementCounter(aspect, Collections.emptyList());
    }

    private void incrementCounter(String aspect, List<String> tags) {
        // The copy is needed because callers pass immutable lists (singletonList, emptyList),
        // where add would throw UnsupportedOperationException.
        final List<String> tagsListFinal = new ArrayList<>(tags);
        tagsListFinal.add(SFX_TAG);
        // This guard is what suppresses metrics when no prefix is configured.
        if (!configuration.statsdPrefix().isEmpty()) {
            statsd.incrementCounter(aspect, tagsListFinal.toArray(new String[0]));
        }
    }

    private static StatsDClient createStatsdClient(JUnitFlakyTestConfiguration configuration) {
        final String runnerIdTag = String.format("runnerid:%s", configuration.runnerId());
        final String isBranchBuildTag =
                String.format("isbranch:%s", configuration.isBranchBuild());

        // Every metric from this client carries the constant tags isbranch:true or isbranch:false,
        // and runnerid with the configured runner id.
        final StatsDClient statsd =
                new NonBlockingStatsDClient(
                        configuration.statsdPrefix(),
                        configuration.statsdHost(),
                        configuration.statsdPort(),
                        new String[] {isBranchBuildTag, runnerIdTag});
        log.info(
                "Created statsd reporter with client pointing to {}:{}",
                configuration.statsdHost(),
                configuration.statsdPort());
        return statsd;
    }
}

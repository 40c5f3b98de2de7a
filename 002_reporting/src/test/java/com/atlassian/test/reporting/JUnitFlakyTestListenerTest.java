/*
 * Drives a JUnitFlakyTestListener the way Surefire uses it: a JUnit RunNotifier carries a full run
 * of the Sample class and then a rerun of its failed test, both inside one run start and finish.
 * The listener takes every setting from junitflakylistener system properties, which each test sets
 * and clearSettings removes. The tests then read the flaky-test file, collect the StatsD counters
 * sent to a local UDP socket, or capture what verbose logging prints to the console.
 */
package com.atlassian.test.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.RunNotifier;

/**
 * The start as Surefire uses it: one listener hears a run and the rerun of its failed test.
 */
public class JUnitFlakyTestListenerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * flaky fails while its counter is 1, so it fails its first run and passes every later one;
     * runTwice resets the counter.
     */
    public static class Sample {
        static int flakyRuns;

        @org.junit.Test
        public void flaky() {
            // Incremented before the comparison, so the first call sees 1 and fails.
            assertTrue("fails on its first run only", ++flakyRuns > 1);
        }

        @org.junit.Test
        public void stable() {
        }
    }

    @After
    public void clearSettings() {
        // Clears every property with the listener's prefix, whichever a test set.
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("junitflakylistener.")).forEach(System::clearProperty);
    }

    private Path runTwice() throws Exception {
        // The out directory does not exist beforehand, so reading the file back also shows that
        // its parent directory is created.
        final Path file = folder.getRoot().toPath().resolve("out/flakyTests.txt");
        System.setProperty("junitflakylistener.flakyTestFilePath", file.toString());
        Sample.flakyRuns = 0;
        // as Surefire does: the run, then the rerun of the failed test, between one start and end
        final RunNotifier notifier = new RunNotifier();
        notifier.addListener(new JUnitFlakyTestListener());
        // A single run start and finish around both runner calls makes the listener see the rerun
        // as part of the same session.
        notifier.fireTestRunStarted(Description.createSuiteDescription(Sample.class));
        Request.aClass(Sample.class).getRunner().run(notifier);
        // Reruns only flaky, whose counter is now past 1, so this run passes.
        Request.method(Sample.class, "flaky").getRunner().run(notifier);
        notifier.fireTestRunFinished(new Result());
        return file;
    }

    @Test
    public void writesOnlyTheTestThatFailedAndPassed() throws Exception {
        // Points StatsD at the loopback address.
        System.setProperty("junitflakylistener.statsdHost", "127.0.0.1");
        assertEquals(List.of(Sample.class.getName() + "#flaky"), Files.readAllLines(runTwice()));
    }

    @Test
    public void sendsStatsdCountersWhenAPrefixIsSet() throws Exception {
        // Port 0 binds any free port, which is then passed to the listener as statsdPort.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("junitflakylistener.statsdPrefix", "p");
            System.setProperty("junitflakylistener.runnerId", "r1");
            System.setProperty("junitflakylistener.statsdHost", "127.0.0.1");
            System.setProperty("junitflakylistener.statsdPort", Integer.toString(socket.getLocalPort()));
            runTwice();
            // Datagrams sent during the run wait in the socket; the loop ends once none arrives
            // for 2 seconds.
            socket.setSoTimeout(2000);
            final List<String> metrics = new ArrayList<>();
            try {
                while (true) {
                    final DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(packet);
                    // One packet can hold several newline-separated counters, so each line is
                    // taken on its own.
                    for (String line : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")) {
                        // Strips the counter value and tag list that follow the name, then records
                        // whether the tags hold obs_sfx_enable:true, and whether they hold both
                        // isbranch:false and runnerid:r1.
                        metrics.add(line.replaceAll(":1\\|c\\|#.*", "") + " " + line.contains("obs_sfx_enable:true")
                                + " " + (line.contains("isbranch:false") && line.contains("runnerid:r1")));
                    }
                }
            } catch (SocketTimeoutException e) {
                // all sent
            }
            // One build run, three test runs (flaky, stable and the rerun of flaky), and one flaky
            // test, each with the expected tags, in this order.
            assertEquals(List.of("p.tests.buildrun true true", "p.tests.testrun true true", "p.tests.testrun true true",
                    "p.tests.testrun true true", "p.tests.flakytest true true"), metrics);
        }
    }

    @Test
    public void verboseLoggingPrintsEachTestAndTheFailure() throws Exception {
        System.setProperty("junitflakylistener.deprecatedVerboseTestLogging", "true");
        // A host under .invalid cannot resolve, so the run also shows that verbose logging works
        // when StatsD cannot be reached.
        System.setProperty("junitflakylistener.statsdHost", "unknown.invalid");
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams go to one buffer, since the listener's output may use either.
        try (PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8)) {
            System.setOut(capture);
            System.setErr(capture);
            runTwice();
        } finally {
            // Restored in finally so a failing run cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
            System.setErr(err);
        }
        final String log = printed.toString(StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Using configuration: JUnitFlakyTestConfiguration{runnerId="));
        assertTrue(log, log.contains("Starting test " + Sample.class.getName() + "#flaky"));
        assertTrue(log, log.contains("flaky(" + Sample.class.getName() + "): fails on its first run only"));
        assertTrue(log, log.contains("java.lang.AssertionError: fails on its first run only\n\tat "));
        // (?s) lets .* cross lines; the pattern requires the FAILED line of flaky to come before
        // its PASSED line.
        assertTrue(log, log.matches("(?s).*#flaky: FAILED in [0-9.]+ s.*#flaky: PASSED in [0-9.]+ s.*"));
    }
}

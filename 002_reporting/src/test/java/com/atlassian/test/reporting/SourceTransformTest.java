/*
 * Annotates flaky tests in a git working copy and proposes the change to a local Bitbucket-like
 * server backed by a bare repository. SourceTranformListener.tryInstansiate builds a working
 * listener from the repo settings, testFlaked gathers test names with their issue keys, and
 * testRunFinished adds an @Ignore on a new branch, pushes it and opens a pull request. The file
 * also checks how TransformTestNamesToSpoonParams turns test names into transform parameters, and
 * the order in which GoChan passes items from one thread to another.
 */
package com.atlassian.test.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.code.transforms.add.annotation.FlakeyTransform;
import com.atlassian.concurrent.GoChan;
import com.atlassian.stash.GitShim;
import com.atlassian.test.reporting.repo.tools.TransformTestNamesToSpoonParams;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BitbucketStandIn;

/**
 * Flaky tests annotated in a working copy under this module's folder, which the listener takes as
 * the root of the sources, and proposed to the Bitbucket stand-in.
 */
public class SourceTransformTest {
    private static final String SAMPLE = "package sample;\n\nimport org.junit.Ignore;\nimport org.junit.Test;\n\n"
            + "public class SampleFlakyTest {\n    @Test\n    public void flaky() {\n    }\n\n"
            + "    @Ignore(\"known\")\n    @Test\n    public void ignored() {\n    }\n}\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The nanoTime suffix keeps each instance's working copy apart; clean deletes it afterwards.
     */
    private final Path work = Path.of("target", "sample-" + System.nanoTime()).toAbsolutePath();

    @After
    public void clean() throws Exception {
        FileUtils.deleteDirectory(work.toFile());
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("junitflakylistener.")).forEach(System::clearProperty);
    }

    /**
     * Puts the sample test in the module's test sources and commits it on master, passing the
     * author inline so the commit does not depend on the machine's git settings.
     */
    private GitShim workingCopy(String module) throws Exception {
        final Path source = work.resolve(module + "/src/test/java/sample/SampleFlakyTest.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SAMPLE);
        final GitShim git = new GitShim(work.toString());
        git.git("init", "-q", "-b", "master");
        git.git("add", "-A");
        git.git("-c", "user.name=dev", "-c", "user.email=dev@example.com", "commit", "-q", "-m", "init");
        return git;
    }

    private static void configure(String bitbucketUrl, String workingDir) {
        System.setProperty("junitflakylistener.repoProject", "P");
        System.setProperty("junitflakylistener.repoSlug", "s");
        System.setProperty("junitflakylistener.repoWorkingDir", workingDir);
        System.setProperty("junitflakylistener.repoUserName", "bot");
        System.setProperty("junitflakylistener.repoUserEmail", "bot@example.com");
        System.setProperty("junitflakylistener.reviewerUserName", "alice");
        System.setProperty("junitflakylistener.oauthToken", "t0k");
        if (bitbucketUrl != null) {
            System.setProperty("junitflakylistener.bitbucketUrl", bitbucketUrl);
        }
    }

    @Test
    public void flakyTestIsIgnoredOnANewBranchProposedAsAPullRequest() throws Exception {
        final GitShim git = workingCopy("mod");
        // The bare repository's path follows the project and slug that configure sets, under the
        // folder the server is started on.
        final Path bare = folder.getRoot().toPath().resolve("P/s.git");
        new GitShim(folder.getRoot().toString()).git("init", "-q", "--bare", bare.toString());
        git.git("push", "-q", bare.toString(), "master");
        final String head = git.git("rev-parse", "HEAD");
        final BitbucketStandIn bitbucket = BitbucketStandIn.start(0, folder.getRoot().toPath());
        try {
            configure(bitbucket.url(), work.toString());
            final SourceTranformListener listener = SourceTranformListener.tryInstansiate();
            listener.testFlaked("sample.SampleFlakyTest#flaky", "PROJ-7");
            // ignored already has an @Ignore, so only flaky gets a new annotation.
            listener.testFlaked("sample.SampleFlakyTest#ignored", "PROJ-8");
            listener.testRunFinished();

            final GitShim remote = new GitShim(bare.toString());
            final String branch = remote.git("for-each-ref", "--format=%(refname:short)", "refs/heads/fixing-master/");
            // The branch is "fixing-master/flaky-" plus a 36-character id made of hex digits and
            // dashes.
            assertTrue(branch, branch.matches("fixing-master/flaky-[0-9a-f-]{36}"));
            final String diff = remote.git("diff", "-U0", "master", branch);
            assertTrue(diff, diff.endsWith("@@ -7,0 +8 @@ public class SampleFlakyTest {\n"
                    + "+    @org.junit.Ignore(\"Flaky test, tracked in PROJ-7; review by " + threeMonthsAhead() + "\")"));
            // The pushed commit is authored by the repoUserName setting.
            assertEquals("bot", remote.git("log", "-1", "--format=%an", branch));
            // The local working copy is still on master at its original commit after the push.
            assertEquals("master " + head, git.git("rev-parse", "--abbrev-ref", "HEAD") + " " + git.git("rev-parse", "HEAD"));

            final String pullRequests = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                            bitbucket.url() + "/rest/api/1.0/projects/P/repos/s/pull-requests")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(pullRequests, pullRequests.contains("\"fromRef\":{\"id\":\"refs/heads/" + branch
                    + "\"},\"toRef\":{\"id\":\"refs/heads/master\"},\"reviewers\":[\"alice\"]"));

            // a run with no flaky test proposes nothing, though the working copy is still changed
            SourceTranformListener.tryInstansiate().testRunFinished();
            // The run with no flaky test leaves exactly the one branch.
            assertEquals(branch, remote.git("for-each-ref", "--format=%(refname:short)", "refs/heads/fixing-master/"));
        } finally {
            bitbucket.stop();
        }
    }

    @Test
    public void withoutTheRepositoryOrASettingNothingIsPushed() {
        // With no repo settings at all the no-op listener comes back.
        assertEquals(NilSourceTranformListener.class, SourceTranformListener.tryInstansiate().getClass());
        // Every setting except bitbucketUrl still gives the no-op listener.
        configure(null, ".");
        assertEquals(NilSourceTranformListener.class, SourceTranformListener.tryInstansiate().getClass());
    }

    /**
     * Adds three calendar months to today and formats it as the annotation writes its review date.
     */
    private static String threeMonthsAhead() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 3);
        return new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
    }

    @Test
    public void testNamesSplitAtTheHashAndFindTheirSourceFolder() throws Exception {
        workingCopy("b");
        // Module a has the sample package folder but no test file, so the source must be found in
        // module b.
        Files.createDirectories(work.resolve("a/src/test/java/sample"));
        final List<FlakeyTransform.Params> found = new ArrayList<>();
        final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // Only the "#" form with an existing class yields parameters; the dotted name and the
        // class with no source file are dropped.
        new TransformTestNamesToSpoonParams()
                .apply(work.toFile(), Map.of("sample.SampleFlakyTest#flaky", "K-1", "sample.SampleFlakyTest.flaky", "",
                        "sample.Missing#flaky", ""))
                .forEach(found::add);
        // Any thread started during apply must end within 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread)) {
                thread.join(5000);
                assertFalse("the transform's thread ends: " + thread.getName(), thread.isAlive());
            }
        }
        assertEquals(1, found.size());
        assertEquals("sample.SampleFlakyTest flaky K-1 " + threeMonthsAhead(), found.getFirst().className + " "
                + found.getFirst().methodName + " " + found.getFirst().jiraIssueKey + " " + found.getFirst().timeStamp);
        // srcRoot is the absolute path of b/src followed by "/test/java/".
        assertEquals(work.resolve("b/src").toFile().getAbsolutePath() + "/test/java/", found.getFirst().srcRoot);
    }

    @Test
    public void theChannelGivesItemsInOrderUntilClosed() throws Exception {
        final GoChan<Integer> channel = new GoChan<>();
        // The producer closes the channel in finally, so forEach below returns even if sending is
        // interrupted.
        final Thread producer = new Thread(() -> {
            try {
                for (int i = 1; i <= 3; i++) {
                    Thread.sleep(5);
                    channel.send(i);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                channel.close();
            }
        });
        producer.start();
        final List<Integer> received = new ArrayList<>();
        // forEach blocks for each item and returns once the channel is closed, keeping the order
        // items were sent in.
        channel.forEach(received::add);
        assertEquals(List.of(1, 2, 3), received);
    }
}

/*
 * Checks the rules behind a Jira issue's content: who BuildOwnerIssueAssigner picks from the
 * assignee property or a CODEOWNERS file, which fields IssueFieldContributors sets from listener
 * properties, and the text JiraMessageRenderer builds from a test's runs. The assignee cases build
 * a real directory tree with a CODEOWNERS file in a temporary folder, and the field cases read
 * back the map an IssueInputBuilder produces.
 */
package com.atlassian.test.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.test.reporting.issue.IssueFieldContributors;
import com.atlassian.test.reporting.issue.owner.BuildOwnerIssueAssigner;
import com.atlassian.test.reporting.issue.owner.CodeownersFileProvider;
import com.atlassian.test.reporting.issue.owner.CodeownersIssueAssigneeProvider;
import com.atlassian.test.reporting.issue.owner.SyspropIssueAssigneeProvider;

import io.atlassian.fugue.Option;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules behind a Jira issue's content: its assignee, its fields and its text.
 */
public class IssueRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearSettings() {
        System.clearProperty(SyspropIssueAssigneeProvider.ASSIGNEE_PROPERTY);
    }

    /**
     * Writes the given lines to .bitbucket/CODEOWNERS at the folder root and hands
     * CodeownersFileProvider a directory below it, so the lookup starts in that directory and
     * matches its path against the entries; the property provider comes first.
     */
    private Option<String> ownerOf(String directory, String... codeowners) throws Exception {
        final Path root = folder.getRoot().toPath();
        Files.createDirectories(root.resolve(".bitbucket"));
        Files.write(root.resolve(".bitbucket/CODEOWNERS"), List.of(codeowners));
        final Path cwd = Files.createDirectories(root.resolve(directory));
        return new BuildOwnerIssueAssigner(new SyspropIssueAssigneeProvider(),
                new CodeownersIssueAssigneeProvider(new CodeownersFileProvider(cwd))).resolveAssignee();
    }

    @Test
    public void codeownersGiveTheFirstOwnerOfTheLastMatchingEntry() throws Exception {
        // mod/a/deep matches both "mod" and "mod/a/", and the later entry wins with its first
        // owner minus the "@"; the team owner in mod/c and the address in mod/d give no assignee,
        // while the address in mod/b gives its local part.
        final String[] codeowners = {"# owners", "mod @all", "mod/a/ @jdoe @other", "mod/b  jane@corp.example",
                "mod/c @team/x", "mod/d jim@elsewhere.example", "mod/e @ok not-an-owner", "mod/f"};
        assertEquals(Option.some("jdoe"), ownerOf("mod/a/deep", codeowners));
        assertEquals(Option.some("jane"), ownerOf("mod/b", codeowners));
        assertEquals(Option.none(), ownerOf("mod/c", codeowners));
        assertEquals(Option.none(), ownerOf("mod/d", codeowners));
        // mod/e's entry, which holds a token that is not an owner, and mod/f's entry, which has no
        // owners, are passed over, so the earlier "mod" entry applies; a directory matching no
        // entry gives none.
        assertEquals(Option.some("all"), ownerOf("mod/e", codeowners));
        assertEquals(Option.some("all"), ownerOf("mod/f", codeowners));
        assertEquals(Option.none(), ownerOf("other", codeowners));
    }

    @Test
    public void theAssigneePropertyWinsOverCodeowners() throws Exception {
        // The property is trimmed before use, and a value of only spaces is ignored, so CODEOWNERS
        // decides.
        System.setProperty(SyspropIssueAssigneeProvider.ASSIGNEE_PROPERTY, " boss ");
        assertEquals(Option.some("boss"), ownerOf("mod", "mod @jdoe"));
        System.setProperty(SyspropIssueAssigneeProvider.ASSIGNEE_PROPERTY, "  ");
        assertEquals(Option.some("jdoe"), ownerOf("mod", "mod @jdoe"));
    }

    /**
     * Takes name and value pairs, stores each under the "junitflakylistener." prefix, and applies
     * all five named contributors to one builder with "text" as the issue text.
     */
    private static Map<String, Object> fields(String... settings) {
        final java.util.Properties properties = new java.util.Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty("junitflakylistener." + settings[i], settings[i + 1]);
        }
        final IssueFieldContributors contributors = new IssueFieldContributors(new FlakyTestIssueCreatorProperties(properties));
        final IssueInputBuilder builder = new IssueInputBuilder();
        for (String name : List.of("flakyTestLabels", "flakyCountFieldId", "issueCustomField1", "issueAffectedVersion",
                "issueSecurityLevelId")) {
            contributors.getContributor(name).contribute(builder, "text");
        }
        return builder.build();
    }

    @Test
    public void fieldContributorsSetOnlyTheFieldsThatAreConfigured() {
        // With nothing configured only labels is set, to an empty list.
        assertEquals(Map.of("labels", List.of()), fields());
        // "cf_1,42" sets field cf_1 to an id map holding 42, the flaky count field starts at 1L,
        // the version goes in as a list of name maps, and the security level becomes an id map.
        assertEquals(Map.of("labels", List.of("a", "b"), "cf_9", 1L, "cf_1", Map.of("id", "42"),
                        "versions", List.of(Map.of("name", "2.0")), "security", Map.of("id", "7")),
                fields("flakyTestLabels", "a,b", "flakyCountFieldId", "cf_9", "issueCustomField1", "cf_1,42",
                        "issueAffectedVersion", "2.0", "issueSecurityLevelId", "7"));
        // A custom field value with three comma-separated parts sets nothing.
        assertFalse(fields("issueCustomField1", "cf_1,42,43").containsKey("cf_1"));
    }

    @Test
    public void theRendererListsOnlyFailuresUnderTheBuildLines() {
        // One passing run, shown as none, and one failed run; only the failure adds exception
        // text.
        final List<Option<Failure>> failures = List.of(Option.none(),
                Option.some(new Failure("t(a.T)", new AssertionError("boom"), true)));
        final String text = new JiraMessageRenderer("R-1", "http://ci", "feature-x").apply(failures);
        // The branch name has its "-" turned into "_", and the artifacts link is the base URL plus
        // "/browse/", the runner id and "/artifact".
        assertTrue(text, text.startsWith("*Runner Id: R-1*\n*Branch Name: feature_x*\n"
                + "[Test Artifacts link|http://ci/browse/R-1/artifact]{noformat}\n"
                + "BUILD FAILURE\nException - boom\njava.lang.AssertionError: boom\n\tat "));
        assertTrue(text, text.endsWith("\n\n{noformat}"));
        // Built with two arguments and an empty runner id, the text has no branch line or link,
        // and a run that only passed leaves an empty noformat block.
        assertEquals("*Runner Id: *\n{noformat}\n\n{noformat}", new JiraMessageRenderer("", "http://ci").apply(List.of(Option.none())));
    }
}

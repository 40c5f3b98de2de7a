/*
 * Picks an assignee from CODEOWNERS entries by matching the working directory's path, relative to
 * the repository root, against each entry's pattern. Every matching entry contributes its first
 * owner in file order, and the last one collected is chosen, so later lines override earlier ones.
 * That owner is then reduced to a bare staff ID, while group owners give no assignee.
 */
package com.atlassian.test.reporting.issue.owner;

import io.atlassian.fugue.Option;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeownersIssueAssigneeProvider implements IssueAssigneeProvider {

    private static final Logger log = LoggerFactory.getLogger(CodeownersIssueAssigneeProvider.class);

    private final CodeownersFileProvider codeownersFileProvider;

    public CodeownersIssueAssigneeProvider(CodeownersFileProvider codeownersFileProvider) {
        this.codeownersFileProvider = codeownersFileProvider;
    }

    @Override
    public Option<String> getAssignee() {
        // An empty list covers both a missing file and a file with no valid entries, and returning
        // here also avoids computing the relative path.
        if (codeownersFileProvider.getCodeownersEntries().isEmpty()) {
            return Option.none();
        }

        Path relativePath = codeownersFileProvider.getRelativePathFromRepoRoot();

        // Collect the first owner of every matching CODEOWNERS entry; the last match wins
        List<String> possibleAssignees = getPossibleAssignees(relativePath);

        if (possibleAssignees.isEmpty()) {
            log.info("No matching owner found in CODEOWNERS for path: {}", relativePath);
            return Option.none();
        }

        log.info("Final selected owner: {}", possibleAssignees.isEmpty() ? "none" : possibleAssignees.getLast());

        return parseStaffIDFromOwner(possibleAssignees.getLast());
    }

    private List<String> getPossibleAssignees(Path relativePath) {
        List<CodeownersFileProvider.CodeownerEntry> codeownersEntries = codeownersFileProvider.getCodeownersEntries();

        List<String> possibleAssignees = new LinkedList<>();

        codeownersEntries.forEach(e -> {
            String pattern = e.getPathPattern().replaceAll("/+$", ""); // Remove trailing slashes for directories
            String firstOwner = e.getOwners().getFirst();
            PathMatcher exactDirMatcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern); // Exact match for
                                                                                                      // directories
            PathMatcher dirAndSubDirMatcher =
                    FileSystems.getDefault().getPathMatcher("glob:" + pattern + "/**"); // Match directories and subdirs
            if (exactDirMatcher.matches(relativePath) || dirAndSubDirMatcher.matches(relativePath)) {
                possibleAssignees.add(firstOwner);
            }
        });
        return possibleAssignees;
    }

    private Option<String> parseStaffIDFromOwner(final String owner) {
        String groupRegex = "@.*\\/.*";
        Pattern pattern = Pattern.compile(groupRegex);
        Matcher matcher = pattern.matcher(owner);

        if (matcher.matches()) {
            log.info("Groups not supported, skipping group: {}", owner);
            return Option.none();
        } else if (owner.startsWith("@")) {
            return Option.some(owner.substring(1));
        } else if (owner.endsWith("@corp.example")) {
            return Option.some(owner.substring(0, owner.indexOf('@')));
        }

        return Option.none();
    }
}

/*
 * Locates a .bitbucket/CODEOWNERS file by walking up from a given working directory and parses it
 * once, at construction, into a list of path-pattern/owner entries. The constructor must find the
 * file before parsing, since parsing reads the field that the search sets. The working directory's
 * path relative to the repository root is what owner matching later compares against the patterns.
 */
package com.atlassian.test.reporting.issue.owner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeownersFileProvider {

    private static final Logger log = LoggerFactory.getLogger(CodeownersFileProvider.class);

    private final Path currentWorkingDirectory;
    private final Path codeownersFile;
    private final List<CodeownerEntry> codeownersEntries;

    public CodeownersFileProvider(final Path currentWorkingDirectory) {
        this.currentWorkingDirectory = currentWorkingDirectory;
        this.codeownersFile = findCodeownersFile();
        this.codeownersEntries = parseCodeownersFileToListOfEntries();
    }

    public Path getCodeownersFile() {
        return this.codeownersFile;
    }

    public List<CodeownerEntry> getCodeownersEntries() {
        return codeownersEntries;
    }

    /**
     * The root is taken as the directory two levels above the file. Example: with the file at
     * /repo/.bitbucket/CODEOWNERS and a working directory of /repo/module/core, the root is /repo
     * and the result is module/core; if the working directory is the root itself, relativize gives
     * an empty path.
     */
    public Path getRelativePathFromRepoRoot() {
        Path repoRoot = this.codeownersFile.getParent().getParent().toAbsolutePath(); // foo/.bitbucket/CODEOWNERS -> foo
        Path cwd = this.currentWorkingDirectory.toAbsolutePath();

        log.info("Current working directory: {}", cwd);

        Path relativePath = repoRoot.relativize(cwd);
        log.info("Relative path from repo root to cwd: {}", relativePath);

        return relativePath;
    }

    /**
     * Checks the working directory and then each ancestor up to the filesystem root, returning the
     * nearest match; null means no file exists at any level, which the parser turns into an empty
     * entry list.
     */
    private Path findCodeownersFile() {
        for (Path currentDir = this.currentWorkingDirectory; currentDir != null; currentDir = currentDir.getParent()) {
            Path codeowners = currentDir.resolve(".bitbucket").resolve("CODEOWNERS");
            if (Files.exists(codeowners)) {
                return codeowners;
            }
        }
        return null;
    }

    private List<CodeownerEntry> parseCodeownersFileToListOfEntries() {
        if (this.codeownersFile == null) {
            log.info("No CODEOWNERS file found");
            return new ArrayList<>();
        }

        try {
            List<CodeownerEntry> entries = new ArrayList<>();

            List<String> lines = Files.readAllLines(codeownersFile);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                // Splits on any run of whitespace; a line needs a pattern plus at least one owner,
                // so a bare pattern with no owners is skipped.
                String[] parts = line.split("\\s+");
                if (parts.length < 2) continue;

                String pathPattern = parts[0];
                List<String> owners = Arrays.asList(Arrays.copyOfRange(parts, 1, parts.length));

                // Validate owners
                boolean invalidOwner = owners.stream().anyMatch(owner -> !isValidOwner(owner));
                // One malformed owner drops the whole line rather than just that owner, so every
                // kept entry holds only valid owners and at least one of them.
                if (invalidOwner) {
                    continue;
                }

                entries.add(new CodeownerEntry(pathPattern, owners));
            }

            return entries;
        } catch (IOException e) {
            // A read failure is logged and gives an empty list, so callers behave exactly as if no
            // file had been found.
            log.error("Failed to parse CODEOWNERS file at " + this.codeownersFile, e);
            return new ArrayList<>();
        }
    }

    /*
     * An owner is valid if it is a group, a staff ID (@username) or an email address.
     */
    private boolean isValidOwner(String owner) {
        return isGroup(owner) || isStaffID(owner) || isEmail(owner);
    }

    private boolean isGroup(String owner) {
        // Group should start with @ and contain / (e.g., @workspace/team)
        return owner.startsWith("@") && owner.contains("/");
    }

    private boolean isStaffID(String owner) {

        return owner.matches("@[a-zA-Z0-9._-]+");

    }

    private boolean isEmail(String owner) {
        return owner.matches("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
    }

    public static class CodeownerEntry {

        private final String pathPattern;
        private final List<String> owners;

        public CodeownerEntry(String pathPattern, List<String> owners) {
            this.pathPattern = pathPattern;
            this.owners = owners;
        }

        public String getPathPattern() {
            return pathPattern;
        }

        public List<String> getOwners() {
            return owners;
        }
    }
}

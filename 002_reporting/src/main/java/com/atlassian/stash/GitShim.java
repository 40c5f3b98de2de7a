/*
 * Runs git as a child process in one fixed directory and returns its standard output, turning a
 * non-zero exit status into an IOException.
 */
package com.atlassian.stash;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the git command line in one working directory.
 */
public class GitShim {
    private final File workingDir;

    public GitShim(String workingDir) {
        this.workingDir = new File(workingDir);
    }

    /**
     * @return what git printed, trimmed
     * @throws IOException carrying git's message when git fails
     */
    public String git(String... args) throws IOException {
        final List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).directory(workingDir).start();
        // Both streams are read to their end before waitFor, and the output is trimmed, so callers
        // get e.g. a commit id without its newline, or "" when git printed nothing.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        final String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            if (process.waitFor() != 0) {
                // The message joins the command line, git's error text and any output.
                throw new IOException(String.join(" ", command) + " failed: " + errors + output);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers can still see it after the
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted: " + String.join(" ", command), e);
        }
        return output;
    }
}

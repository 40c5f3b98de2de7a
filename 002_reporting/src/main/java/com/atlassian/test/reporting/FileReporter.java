package com.atlassian.test.reporting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the flaky tests of the run, one "Class#method" a line, to the configured file.
 */
public class FileReporter {
    private static final Logger log = LoggerFactory.getLogger(FileReporter.class);

    private final JUnitFlakyTestConfiguration configuration;

    public FileReporter(JUnitFlakyTestConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * An I/O error is logged and fails no test.
     */
    public void writeFlakyTestListToFile(List<String> flakyTests) {
        final Path file = Path.of(configuration.flakyTestFileLocation()).toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, flakyTests);
        } catch (IOException e) {
            log.error("Could not write the flaky test list to {}", file, e);
        }
    }
}

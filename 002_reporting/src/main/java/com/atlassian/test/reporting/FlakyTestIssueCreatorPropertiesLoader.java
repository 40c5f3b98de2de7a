/*
 * Loads the bundled settings resource into a java.util.Properties, applies the system-property
 * overrides, and wraps the result. A failure to read the resource is rethrown as
 * UncheckedIOException.
 */
package com.atlassian.test.reporting;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the Jira settings shipped in flaky-test-issue-creator.properties; a system property of the
 * same name overrides each key.
 */
public final class FlakyTestIssueCreatorPropertiesLoader {
    private static final String SETTINGS_FILE = "/flaky-test-issue-creator.properties";

    private FlakyTestIssueCreatorPropertiesLoader() {
    }

    public static FlakyTestIssueCreatorProperties loadProperties() {
        final java.util.Properties settings = new java.util.Properties();
        try (InputStream in = FlakyTestIssueCreatorPropertiesLoader.class.getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only keys that the file lists can be overridden, so a system property for a key the file
        // lacks is ignored; without a system property the file's value is kept.
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        return new FlakyTestIssueCreatorProperties(settings);
    }
}

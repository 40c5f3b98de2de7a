package com.atlassian.test.reporting;

/** New flaky test marker */
public final class NewFlakyTestException extends RuntimeException {
    /** @param message test message */
    public NewFlakyTestException(String message) {
        // Unchecked, so it can propagate through listener callbacks without declarations.
        super(message);
    }
}

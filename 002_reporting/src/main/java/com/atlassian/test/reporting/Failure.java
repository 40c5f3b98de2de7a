package com.atlassian.test.reporting;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * One failed run of a test, as the listener reports it.
 */
public final class Failure {
    private final String testHeader;
    private final Throwable exception;
    private final boolean causedBuildFailure;

    /**
     * @param causedBuildFailure true for a failure that no rerun can pass, such as one of the
     *                           class as a whole
     */
    public Failure(String testHeader, Throwable exception, boolean causedBuildFailure) {
        this.testHeader = testHeader;
        this.exception = exception;
        this.causedBuildFailure = causedBuildFailure;
    }

    public String getMessage() {
        return exception.getMessage();
    }

    public Throwable getException() {
        return exception;
    }

    public String getTrace() {
        return ExceptionUtils.getStackTrace(exception);
    }

    public boolean causedBuildFailure() {
        return causedBuildFailure;
    }

    @Override
    public String toString() {
        return testHeader + ": " + getMessage();
    }
}

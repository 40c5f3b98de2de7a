package com.atlassian.test.reporting;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * The JUnit 4 start of the listener: register it in Surefire as the "listener" property, with
 * rerunFailingTestsCount of 1 or more, and it hands every event to one FlakyTestListener.
 */
public class JUnitFlakyTestListener extends RunListener {
    private final FlakyTestListener listener = new FlakyTestListener();

    @Override
    public void testRunStarted(Description description) {
        listener.beforeAllTests();
    }

    @Override
    public void testStarted(Description description) {
        listener.beforeTestStart(description.getClassName(), description.getMethodName());
    }

    /**
     * A failure of the class as a whole, with no test method, caused the build to fail.
     */
    @Override
    public void testFailure(org.junit.runner.notification.Failure failure) {
        listener.reportFailure(new Failure(failure.getTestHeader(), failure.getException(),
                failure.getDescription().getMethodName() == null));
    }

    @Override
    public void testFinished(Description description) {
        listener.afterTestFinish(description.getClassName(), description.getMethodName());
    }

    @Override
    public void testRunFinished(Result result) {
        listener.afterAllTests();
    }
}

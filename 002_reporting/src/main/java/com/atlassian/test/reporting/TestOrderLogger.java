package com.atlassian.test.reporting;

/**
 * Prints the start and the end of each test to standard output, in the order they run.
 */
public final class TestOrderLogger {
    private TestOrderLogger() {
    }

    public static void printTestStartUp(String className, String methodName) {
        System.out.println("Starting test " + className + "#" + methodName);
    }

    public static void printTestEnd(String className, String methodName, String status, double seconds) {
        System.out.println("Finished test " + className + "#" + methodName + ": " + status + " in " + seconds + " s");
    }
}

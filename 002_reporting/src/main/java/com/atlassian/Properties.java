package com.atlassian;

/**
 * The settings of the source transform and the pull request, read from junitflakylistener.*
 * system properties on each call.
 */
public final class Properties {
    private static final String PREFIX = "junitflakylistener.";

    private Properties() {
    }

    public static boolean explodeOnError() {
        return Boolean.getBoolean(PREFIX + "explodeOnError");
    }

    public static String repoProject() {
        return System.getProperty(PREFIX + "repoProject");
    }

    public static String repoSlug() {
        return System.getProperty(PREFIX + "repoSlug");
    }

    public static String repoWorkingDir() {
        return System.getProperty(PREFIX + "repoWorkingDir", ".");
    }

    public static String repoUserName() {
        return System.getProperty(PREFIX + "repoUserName");
    }

    public static String repoUserEmail() {
        return System.getProperty(PREFIX + "repoUserEmail");
    }

    public static String reviewerUserName() {
        return System.getProperty(PREFIX + "reviewerUserName");
    }

    public static String oauthToken() {
        return System.getProperty(PREFIX + "oauthToken");
    }

    /**
     * The Bitbucket server's base URL, e.g. http://127.0.0.1:7990; no default.
     */
    public static String bitbucketUrl() {
        return System.getProperty(PREFIX + "bitbucketUrl");
    }
}

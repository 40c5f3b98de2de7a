// Stand-in: a small replacement of the Jira REST client's BasicIssue; see the README.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

/**
 * An issue as Jira names it: its key and the URL of its REST resource.
 */
public class BasicIssue {
    private final URI self;
    private final String key;

    public BasicIssue(URI self, String key) {
        this.self = self;
        this.key = key;
    }

    public URI getSelf() {
        return self;
    }

    public String getKey() {
        return key;
    }
}

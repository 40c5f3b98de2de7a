// Stand-in: a small replacement of the Jira REST client's Issue; see the README.
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;
import java.util.Map;

/**
 * An issue with the fields Jira answered for it, as parsed from JSON (numbers are Doubles,
 * objects are Maps).
 */
public class Issue extends BasicIssue {
    private final Map<String, Object> fields;

    public Issue(URI self, String key, Map<String, Object> fields) {
        super(self, key);
        this.fields = fields;
    }

    public String getSummary() {
        return (String) fields.get("summary");
    }

    public String getStatusName() {
        return fields.get("status") instanceof Map<?, ?> status ? (String) status.get("name") : null;
    }

    public Object getFieldValue(String fieldId) {
        return fields.get(fieldId);
    }
}

// Stand-in: a small replacement of the Jira REST client's ComplexIssueInputFieldValue; see the README.
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

/**
 * A field value that Jira takes as a JSON object, e.g. {"id": "42"}.
 */
public class ComplexIssueInputFieldValue {
    private final Map<String, Object> valuesMap;

    private ComplexIssueInputFieldValue(Map<String, Object> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public static ComplexIssueInputFieldValue with(String key, Object value) {
        return new ComplexIssueInputFieldValue(Map.of(key, value));
    }

    public Map<String, Object> getValuesMap() {
        return valuesMap;
    }
}

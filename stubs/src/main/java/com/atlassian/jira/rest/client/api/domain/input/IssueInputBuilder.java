// Stand-in: a small replacement of the Jira REST client's IssueInputBuilder; see the README.
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the "fields" object of a Jira create or edit request.
 */
public class IssueInputBuilder {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public IssueInputBuilder setFieldValue(String fieldId, Object value) {
        fields.put(fieldId, value instanceof ComplexIssueInputFieldValue complex ? complex.getValuesMap() : value);
        return this;
    }

    public IssueInputBuilder setDescription(String description) {
        return setFieldValue("description", description);
    }

    /**
     * A null id leaves the priority to Jira's default.
     */
    public IssueInputBuilder setPriorityId(Long priorityId) {
        if (priorityId == null) {
            fields.remove("priority");
            return this;
        }
        return setFieldValue("priority", ComplexIssueInputFieldValue.with("id", priorityId.toString()));
    }

    public IssueInputBuilder setAffectedVersionsNames(Iterable<String> names) {
        final List<Map<String, Object>> versions = new ArrayList<>();
        names.forEach(name -> versions.add(Map.of("name", name)));
        return setFieldValue("versions", versions);
    }

    public Map<String, Object> build() {
        return new LinkedHashMap<>(fields);
    }
}

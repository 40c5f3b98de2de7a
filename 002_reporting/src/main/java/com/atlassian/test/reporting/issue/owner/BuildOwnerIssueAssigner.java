/*
 * Resolves who a flaky-test issue should be assigned to by asking two providers in a fixed order:
 * the system-property override first, then the CODEOWNERS lookup. The first provider that returns
 * a defined value wins, so a property set for the run always beats ownership rules, and if neither
 * yields a name the result is an empty Option.
 */
package com.atlassian.test.reporting.issue.owner;

import io.atlassian.fugue.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildOwnerIssueAssigner {

    private static final Logger log = LoggerFactory.getLogger(BuildOwnerIssueAssigner.class);

    private final SyspropIssueAssigneeProvider syspropIssueAssigneeProvider;
    private final CodeownersIssueAssigneeProvider codeownersIssueAssigneeProvider;

    public BuildOwnerIssueAssigner(
            SyspropIssueAssigneeProvider syspropIssueAssigneeProvider,
            CodeownersIssueAssigneeProvider codeownersIssueAssigneeProvider) {
        this.syspropIssueAssigneeProvider = syspropIssueAssigneeProvider;
        this.codeownersIssueAssigneeProvider = codeownersIssueAssigneeProvider;
    }

    public Option<String> resolveAssignee() {
        final Option<String> syspropAssignee = syspropIssueAssigneeProvider.getAssignee();
        if (syspropAssignee.isDefined()) {
            log.info("Found assignee from system properties: {}", syspropAssignee.get());
            return syspropAssignee;
        }
        log.info("No assignee override found in system properties, checking CODEOWNERS file.");

        // The CODEOWNERS provider is only consulted when no override was found, so its file lookup
        // and path matching are skipped whenever the property is set.
        final Option<String> codeownersAssignee = codeownersIssueAssigneeProvider.getAssignee();
        if (codeownersAssignee.isDefined()) {
            log.info("Found assignee from CODEOWNERS file: {}", codeownersAssignee.get());
            return codeownersAssignee;
        }
        log.info("No assignee found from system properties or CODEOWNERS file.");

        return Option.none();
    }
}

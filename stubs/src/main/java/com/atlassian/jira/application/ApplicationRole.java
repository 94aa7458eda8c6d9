/*
 * Stand-in for the host's API: a Jira application role, the application's key and the groups whose
 * members get access to it.
 */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApplicationRole {
    private final ApplicationKey key;
    private final Set<Group> groups;

    public ApplicationRole(ApplicationKey key, Set<Group> groups) {
        this.key = key;
        this.groups = new LinkedHashSet<>(groups);
    }

    public ApplicationKey getKey() {
        return key;
    }

    public Set<Group> getGroups() {
        return new LinkedHashSet<>(groups);
    }
}

/*
 * Stand-in for the host's API: the compatibility layer's access to Jira Service Desk, over an
 * in-memory store of organizations and the keys of their members.
 */
package de.priritor.atlascompat.api;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JiraServiceDeskApi {
    private final Map<String, Set<String>> organizations = new HashMap<>();

    /**
     * Adds the user to the organization, acting as the admin. A missing organization is created
     * when create is true.
     *
     * @throws AtlasCompatApiException when the organization is missing and create is false
     */
    public synchronized void assignUserToOrganization(String userKey, String adminKey, String organization, boolean create)
            throws AtlasCompatApiException {
        if (!organizations.containsKey(organization)) {
            if (!create) {
                throw new AtlasCompatApiException("Organization '" + organization + "' does not exist");
            }
            createOrganization(organization);
        }
        organizations.get(organization).add(userKey);
    }

    /** The host's set-up: creates an empty organization unless it exists. */
    public synchronized void createOrganization(String organization) {
        organizations.putIfAbsent(organization, new TreeSet<>());
    }

    /** The user keys of the organization's members, empty when it does not exist. */
    public synchronized Set<String> getMembers(String organization) {
        return new TreeSet<>(organizations.getOrDefault(organization, Set.of()));
    }
}

/*
 * Stand-in for the host's API: the permissions granted to groups, globally or in a space.
 */
package com.atlassian.confluence.security;

import java.util.Map;

public interface SpacePermissionManager {
    /**
     * The groups holding the permission, as the map's keys (each mapped to the permission type).
     * The space is null for the global permissions, the only ones the stand-in keeps.
     */
    Map<String, String> getGroupsForPermissionType(String permissionType, Object space);
}

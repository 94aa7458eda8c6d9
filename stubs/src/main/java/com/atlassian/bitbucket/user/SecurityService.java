/*
 * Stand-in for the host's API: Bitbucket's security service.
 */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    /**
     * A context in which operations run with the given permission.
     */
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}

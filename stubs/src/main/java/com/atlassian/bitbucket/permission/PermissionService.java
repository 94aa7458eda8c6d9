/*
 * Stand-in for the host's API: Bitbucket's global permission service.
 */
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface PermissionService {
    /**
     * Whether the user holds the permission, granted to the user or to one of the user's groups,
     * or implied by a higher permission.
     */
    boolean hasGlobalPermission(ApplicationUser user, Permission permission);

    /**
     * The names of the groups granted exactly this permission.
     */
    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);

    /**
     * The users granted exactly this permission directly (not through a group).
     */
    Page<ApplicationUser> getGrantedUsers(Permission permission, PageRequest pageRequest);
}

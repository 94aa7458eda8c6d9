/*
 * Stand-in for the host's API: Bitbucket's user service.
 */
package com.atlassian.bitbucket.user;

public interface UserService {
    /**
     * The user of this name, or null when there is none, or when it is inactive and inactive
     * users are not included.
     */
    ApplicationUser getUserByName(String username, boolean includeInactive);

    /**
     * The user of this id, or null as for {@link #getUserByName(String, boolean)}.
     */
    ApplicationUser getUserById(int id, boolean includeInactive);
}

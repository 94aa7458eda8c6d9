/*
 * Stand-in for the host's API: Bitbucket's user administration service.
 */
package com.atlassian.bitbucket.user;

public interface UserAdminService {
    DetailedUser getUserDetails(ApplicationUser user);
}

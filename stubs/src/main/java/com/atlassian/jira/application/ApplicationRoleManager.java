/*
 * Stand-in for the host's API: Jira's application roles and their licence seats.
 */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRoles();

    /** The roles one of whose groups holds the user. */
    Set<ApplicationRole> getRolesForUser(ApplicationUser user);

    /** The seats still free in the application's role, -1 when its seats are unlimited. */
    int getRemainingSeats(ApplicationKey key);
}

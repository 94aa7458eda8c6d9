/*
 * Stand-in for the host's API: Jira's lookups of the users holding the global admin permissions.
 */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserUtil {
    /** The users holding the Jira Administrators permission, active or not. */
    Collection<ApplicationUser> getJiraAdministrators();

    /** The users holding the Jira System Administrators permission, active or not. */
    Collection<ApplicationUser> getJiraSystemAdministrators();
}

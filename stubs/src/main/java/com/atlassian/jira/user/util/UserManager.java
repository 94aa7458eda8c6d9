/*
 * Stand-in for the host's API: Jira's user lookups.
 */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    /** The user with that key, null when the key is unknown or its user is gone. */
    ApplicationUser getUserByKey(String userKey);

    /** The user of that name in that directory, or null. */
    ApplicationUser findUserInDirectory(String username, Long directoryId);
}

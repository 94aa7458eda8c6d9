/*
 * Stand-in for the host's API: Jira's mapping from usernames to user keys.
 */
package com.atlassian.jira.user;

public interface UserKeyService {
    /** The key of the user of that name, null when Jira knows no such user. */
    String getKeyForUsername(String username);
}

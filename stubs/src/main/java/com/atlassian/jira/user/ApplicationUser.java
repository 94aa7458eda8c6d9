/*
 * Stand-in for the host's API: a Crowd user as Jira sees it, with its Jira user key.
 */
package com.atlassian.jira.user;

public class ApplicationUser {
    private final String key;
    private final String username;
    private final boolean active;

    public ApplicationUser(String key, String username, boolean active) {
        this.key = key;
        this.username = username;
        this.active = active;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    /** The same as getUsername(). */
    public String getName() {
        return username;
    }

    public boolean isActive() {
        return active;
    }
}

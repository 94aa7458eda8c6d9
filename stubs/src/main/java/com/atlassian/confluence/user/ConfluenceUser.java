/*
 * Stand-in for the host's API: a user as the host's application sees it, with its stable key.
 */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUser {
    private final UserKey key;
    private final String name;

    public ConfluenceUser(UserKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public UserKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}

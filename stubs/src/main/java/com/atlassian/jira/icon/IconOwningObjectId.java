/*
 * Stand-in for the host's API: the id of the object owning an avatar, for users the user key.
 */
package com.atlassian.jira.icon;

public class IconOwningObjectId {
    private final String id;

    public IconOwningObjectId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

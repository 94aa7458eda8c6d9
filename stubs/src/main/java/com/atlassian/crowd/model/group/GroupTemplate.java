/*
 * Stand-in for the host's API: the values of a group to be added to a Crowd directory.
 */
package com.atlassian.crowd.model.group;

public class GroupTemplate implements Group {
    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }
}

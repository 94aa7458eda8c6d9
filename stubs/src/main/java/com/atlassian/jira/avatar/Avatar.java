/*
 * Stand-in for the host's API: an avatar image stored by Jira.
 */
package com.atlassian.jira.avatar;

public class Avatar {
    private final Long id;
    private final String fileName;

    public Avatar(Long id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }
}

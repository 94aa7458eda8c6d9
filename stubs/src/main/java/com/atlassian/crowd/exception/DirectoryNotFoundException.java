/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

/**
 * Thrown for a directory looked up by id, so the name is not known.
 */
public class DirectoryNotFoundException extends Exception {
    private final long id;

    public DirectoryNotFoundException(long id) {
        super("Directory " + id + " does not exist");
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getDirectoryName() {
        return null;
    }
}

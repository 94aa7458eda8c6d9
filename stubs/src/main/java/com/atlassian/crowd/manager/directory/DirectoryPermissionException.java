/*
 * Stand-in for the host's API: thrown when a directory does not allow an operation.
 */
package com.atlassian.crowd.manager.directory;

public class DirectoryPermissionException extends Exception {
    public DirectoryPermissionException(String message) {
        super(message);
    }
}

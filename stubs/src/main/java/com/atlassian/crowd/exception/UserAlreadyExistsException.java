/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends Exception {
    public UserAlreadyExistsException(long directoryId, String username) {
        super("User <" + username + "> already exists in directory " + directoryId);
    }
}

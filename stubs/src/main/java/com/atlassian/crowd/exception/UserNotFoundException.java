/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}

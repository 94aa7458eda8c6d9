/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String groupName, String reason) {
        super("Group <" + groupName + "> is invalid: " + reason);
    }
}

/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class ReadOnlyGroupException extends Exception {
    public ReadOnlyGroupException(String groupName) {
        super("Group <" + groupName + "> is read-only");
    }
}

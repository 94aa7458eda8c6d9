/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}

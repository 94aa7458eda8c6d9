/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class DirectoryCurrentlySynchronisingException extends Exception {
    public DirectoryCurrentlySynchronisingException(long directoryId) {
        super("Directory " + directoryId + " is currently synchronising");
    }
}

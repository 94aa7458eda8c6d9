/*
 * Stand-in for the host's API: an exception of the embedded Crowd user store.
 */
package com.atlassian.crowd.exception;

public class DirectoryCurrentlySynchronisingException extends Exception {
}

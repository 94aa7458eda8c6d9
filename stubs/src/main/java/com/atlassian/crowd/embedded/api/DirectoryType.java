/*
 * Stand-in for the host's API: the kinds of Crowd directories.
 */
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL,
    CONNECTOR
}

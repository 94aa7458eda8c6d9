/*
 * Stand-in for the host's API: a group stored in a Crowd directory.
 */
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {
    long getDirectoryId();
}

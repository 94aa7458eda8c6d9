/*
 * Stand-in for the host's API: a group as the host's applications see it.
 */
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}

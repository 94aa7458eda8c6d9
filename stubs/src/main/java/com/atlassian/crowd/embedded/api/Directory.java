/*
 * Stand-in for the host's API: a directory of the embedded Crowd user store.
 */
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    String getDescription();

    DirectoryType getType();

    boolean isActive();

    Set<OperationType> getAllowedOperations();

    Map<String, String> getAttributes();
}

/*
 * Stand-in for the host's API: a Crowd group together with its attributes.
 */
package com.atlassian.crowd.model.group;

import java.util.Set;

public interface GroupWithAttributes extends Group {
    Set<String> getKeys();

    /** Null when the group has no such attribute. */
    Set<String> getValues(String key);
}

/*
 * Stand-in for the host's API: a Crowd user together with its attributes.
 */
package com.atlassian.crowd.model.user;

import java.util.Set;

public interface UserWithAttributes extends User {
    Set<String> getKeys();

    /** Null when the user has no such attribute. */
    Set<String> getValues(String key);
}

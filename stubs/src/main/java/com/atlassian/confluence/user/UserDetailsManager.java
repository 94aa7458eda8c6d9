/*
 * Stand-in for the host's API: the user details of the users' profiles, as string properties in
 * profile groups.
 */
package com.atlassian.confluence.user;

import java.util.List;

public interface UserDetailsManager {
    /** Null when the property is not set. */
    String getStringProperty(ConfluenceUser user, String key);

    void setStringProperty(ConfluenceUser user, String key, String value);

    void removeProperty(ConfluenceUser user, String key);

    List<String> getProfileGroups();

    /** Empty for an unknown group. */
    List<String> getProfileKeys(String group);
}

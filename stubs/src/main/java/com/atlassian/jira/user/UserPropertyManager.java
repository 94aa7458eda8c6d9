/*
 * Stand-in for the host's API: the property sets Jira keeps per user.
 */
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}

/*
 * Stand-in for the host's API: the kind of object an avatar belongs to.
 */
package com.atlassian.jira.icon;

public enum IconType {
    USER_ICON_TYPE
}

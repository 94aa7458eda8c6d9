/*
 * Stand-in for the host's API: the operations a Crowd directory may allow.
 */
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER,
    CREATE_GROUP,
    CREATE_ROLE,
    UPDATE_USER,
    UPDATE_GROUP,
    UPDATE_ROLE,
    DELETE_USER,
    DELETE_GROUP,
    DELETE_ROLE,
    UPDATE_USER_ATTRIBUTE,
    UPDATE_GROUP_ATTRIBUTE,
    UPDATE_ROLE_ATTRIBUTE
}

/*
 * Stand-in for the host's API: Bitbucket's global permissions.
 */
package com.atlassian.bitbucket.permission;

/**
 * In ascending order: each permission implies the ones declared before it.
 */
public enum Permission {
    LICENSED_USER,
    ADMIN,
    SYS_ADMIN
}

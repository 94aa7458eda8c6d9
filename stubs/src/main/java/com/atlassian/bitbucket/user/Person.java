/*
 * Stand-in for the host's API: someone Bitbucket knows by name.
 */
package com.atlassian.bitbucket.user;

public interface Person {
    String getName();
}

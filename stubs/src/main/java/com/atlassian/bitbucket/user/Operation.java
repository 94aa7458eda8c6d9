/*
 * Stand-in for the host's API: an operation run in an escalated security context.
 */
package com.atlassian.bitbucket.user;

@FunctionalInterface
public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}

/*
 * Stand-in for the host's API: a security context escalated to a permission.
 */
package com.atlassian.bitbucket.user;

public class EscalatedSecurityContext {
    /**
     * Runs the operation and hands back its result; its checked exception passes through.
     */
    public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
        return operation.perform();
    }
}

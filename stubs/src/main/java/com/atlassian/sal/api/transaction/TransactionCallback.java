/*
 * Stand-in for the host's API: the work a TransactionTemplate runs.
 */
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}

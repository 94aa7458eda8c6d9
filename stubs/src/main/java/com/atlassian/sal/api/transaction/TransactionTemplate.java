/*
 * Stand-in for the host's API: runs a callback in a transaction. The stand-in host has no database,
 * so the callback simply runs.
 */
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}

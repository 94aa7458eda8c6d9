package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

/**
 * A cancel flag that stays set once cancel() was called.
 */
public class SimpleCancelHandle implements CancelHandle {

    /**
     * volatile so that a cancel() from another thread is seen by the running job.
     */
    private volatile boolean cancelled = false;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

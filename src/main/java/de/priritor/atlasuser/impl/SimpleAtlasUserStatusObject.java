/*
 * Collects the outcome of a bulk user operation. Each add stores the result and bumps at most one
 * counter, while cancel sets a flag the running operation can poll. Filtered items are counted
 * separately through addFiltered and never enter the result list, so getResultCount excludes them.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class SimpleAtlasUserStatusObject implements AtlasUserStatusObject {

    /**
     * volatile, so a cancel from another thread becomes visible to the thread checking
     * isCancelled.
     */
    private volatile boolean cancelled = false;
    private String message = null;
    private int added = 0;
    private int deleted = 0;
    private int updated = 0;
    private int notModified = 0;
    private int failed = 0;
    private int filtered = 0;

    private final List<AtlasUserResult> resultList = new ArrayList<>();

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }


    @Nullable
    @Override
    public String getStatusMessage() {
        return message;
    }

    @Override
    public void setStatusMessage(@Nullable final String message) {
        this.message = message;
    }

    @Override
    public int getAddedCount() {
        return added;
    }

    @Override
    public int getUpdatedCount() {
        return updated;
    }

    @Override
    public int getDeletedCount() {
        return deleted;
    }

    @Override
    public int getNotModifiedCount() {
        return notModified;
    }

    @Override
    public int getFailedCount() {
        return failed;
    }

    @Override
    public void addFiltered() {
        filtered++;
    }

    @Override
    public int getFilteredCount() {
        return filtered;
    }

    @Override
    public void add(AtlasUserResult result) {
        resultList.add(result);
        // Failed results count as failed whatever their operation. E.g. a successful UPDATED and a
        // failed ADDED give updated 1, failed 1, added 0 and a result count of 2. A successful
        // result with an operation outside these four cases is only listed, not counted.
        if (result.isSuccess()) {
            switch (result.getOperation()) {
                case ADDED:
                    added++;
                    break;
                case NOT_MODIFIED:
                    notModified++;
                    break;
                case DELETED:
                    deleted++;
                    break;
                case UPDATED:
                    updated++;
                    break;
            }
        } else {
            failed++;
        }
    }

    @Override
    public int getResultCount() {
        return resultList.size();
    }

    /**
     * Returns the live internal list, not a copy. Changes made through it alter getResultCount but
     * not the counters.
     */
    public List<AtlasUserResult> getResultList() {
        return resultList;
    }
}

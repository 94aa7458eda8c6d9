/*
 * Contract for a status object in a user run. It holds a nullable status message, counters for
 * added, updated, deleted, not-modified, failed and filtered users, and collected results, and it
 * inherits cancellation from CancelHandle. Filtered users are counted by a separate addFiltered
 * call, while results arrive through add(AtlasUserResult).
 */
package de.priritor.atlasuser.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nullable;

public interface AtlasUserStatusObject extends CancelHandle {

  @Nullable
  public String getStatusMessage();

  public void setStatusMessage(@Nullable String statusMessage);

  public int getAddedCount();

  public int getUpdatedCount();

  public int getDeletedCount();

  public int getNotModifiedCount();

  public int getFailedCount();

  public void addFiltered();

  public int getFilteredCount();

  public void add(AtlasUserResult change);

  public int getResultCount();
}

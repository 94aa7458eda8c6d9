/*
 * Contract for reading and changing the host's user directories as AtlasUserDirectory values. It
 * covers create, update and delete, lookups by id or by name, filtered lists (atlasUser-flagged
 * and writable), per-id checks, and reading and setting a directory's position. Checked exceptions
 * mark the expected failures: a duplicate name on create or update, an unknown id or an invalid
 * operation on update and delete, and a general failure on delete.
 */
package de.priritor.atlasuser.api.directory;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.List;

import javax.annotation.Nonnull;

public interface DirectoryAdapter {
  /**
   * Returns the id of the first writable directory.
   */
  @Nonnull
  public Long getFirstWritableDirectoryId();

  @Nonnull
  public AtlasUserDirectory create(
      AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException;

  @Nonnull
  public AtlasUserDirectory update(AtlasUserDirectory directory)
      throws DirectoryNotFoundException, InvalidOperationException,
      DirectoryNameExistsAlreadyException;

  public void delete(long directoryId)
      throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException;

  @Nonnull
  public List<AtlasUserDirectory> getDirectories();

  public AtlasUserDirectory get(long directoryId);

  /**
   * Returns a list rather than a single directory, so callers must handle zero or several matches
   * for one name.
   */
  public List<AtlasUserDirectory> get(String name);
  
  public boolean exists(@Nonnull String name);

  @Nonnull
  public List<AtlasUserDirectory> getAtlasUserDirectories();

  @Nonnull
  public List<AtlasUserDirectory> getWritableDirectories();

  public boolean exists(long directoryId);

  public boolean isApplicable(long directoryId);

  public boolean isWritable(long directoryId);

  /**
   * Whether the directory is enabled.
   */
  public boolean isActive(long directoryId);

  public void setPosition(long directoryId, int position);

  public int getPosition(long directoryId);

  public long getLowestDirectoryId();

  public boolean isAtlasUser(long directoryId);

}

/*
 * Checked exception naming the directory id that could not be found; declared by
 * DirectoryAdapter's update and delete.
 */
package de.priritor.atlasuser.api.exception;

public class DirectoryNotFoundException extends Exception {

  public DirectoryNotFoundException(long directoryId) {
    super("Directory " + directoryId + " was not found");
  }

}

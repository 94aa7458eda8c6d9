/*
 * Declared by DirectoryAdapter's create and update for a directory name that is already in use.
 */
package de.priritor.atlasuser.api.exception;

public class DirectoryNameExistsAlreadyException extends Exception {

  public DirectoryNameExistsAlreadyException(String directoryName) {
    super("Directory name " + directoryName + " exists already.");
  }

}

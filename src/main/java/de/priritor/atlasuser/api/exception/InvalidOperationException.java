/*
 * Checked exception that has only a message; declared by DirectoryAdapter's update and delete.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidOperationException extends Exception {

  public InvalidOperationException(String message) {
    super(message);
  }
}

/*
 * Checked failure for an operation, with constructors for a message, a cause, or both;
 * AtlasUserOperationFailedRuntimeException wraps it.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserOperationFailedException extends Exception {

  public AtlasUserOperationFailedException(String message, Throwable cause) {
    super(message, cause);
  }

  public AtlasUserOperationFailedException(String message) {
    super(message);
  }

  public AtlasUserOperationFailedException(Throwable cause) {
    super(cause);
  }
}

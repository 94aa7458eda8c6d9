/*
 * Unchecked base exception for this API, extended by the runtime exceptions in this package.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserRuntimeException extends RuntimeException {

  public AtlasUserRuntimeException(String message) {
    super(message);
  }

  public AtlasUserRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public AtlasUserRuntimeException(Throwable cause) {
    // Reuses the cause's message instead of its toString, and so requires a non-null cause.
    super(cause.getMessage(), cause);
  }

}

/*
 * Unchecked wrapper for AtlasUserOperationFailedException; getCause narrows its return type, so
 * callers get the checked exception back without a cast.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserOperationFailedRuntimeException extends AtlasUserRuntimeException {
  public AtlasUserOperationFailedRuntimeException(AtlasUserOperationFailedException cause) {
    super(cause);
  }

  @Override
  public synchronized AtlasUserOperationFailedException getCause() {
    return (AtlasUserOperationFailedException) super.getCause();
  }
}

package de.priritor.atlasuser.api.exception;

/**
 * The AtlasUser is in an unknown or invalid state.
 */
public class InvalidAtlasUserStateException extends AtlasUserRuntimeException {

  /**
   * It is unchecked through AtlasUserRuntimeException, so callers need not declare it.
   */
  public InvalidAtlasUserStateException(String message) {
    super(message);
  }

}

/*
 * Unchecked exception with a fixed message for a resulting user that is absent; supplier() returns
 * a constructor reference, so calls such as orElseThrow create it only when needed.
 */
package de.priritor.atlasuser.api.exception;

import java.util.function.Supplier;

public class MissingResultingUserException extends AtlasUserRuntimeException {

  public MissingResultingUserException() {
    super("Resulting user should be present here but is not.");
  }

  public static Supplier<MissingResultingUserException> supplier() {
    return MissingResultingUserException::new;
  }
}

package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import java.io.IOException;

import javax.annotation.concurrent.Immutable;

/** Immutable copy of exception information. */
@Immutable
public interface ExceptionInfo {
  /**
   * Returns a reference to another immutable copy of an exception or null.
   */
  ExceptionInfo getCause();

  /** Simple name of this exception (without package). */
  String getClassName();

  /** Returns the exception's message. */
  String getMessage();

  /**
   * Returns the creation time in the same format as {@link System#nanoTime()}.
   */
  long getCreationNanoTime();

  /**
   * Indicates if the original exception (this or the cause) has been logged.
   */
  boolean isLogged();

  /** Converts the ExceptionInfo into a JSON representation. */
  String asJson();

  /**
   * Returns a new ExceptionInfo that is a deep copy of the specified Throwable.
   */
  static ExceptionInfo from(Throwable throwable) {
    // The one-argument form passes true, so the copy is reported as already logged.
    return from(throwable, true);
  }

  /**
   * Returns a new ExceptionInfo that is a deep copy of the specified Throwable (and optionally sets it as logged).
   */
  static ExceptionInfo from(Throwable throwable, boolean logException) {
    // The logException flag is handed to the implementation, which uses it for isLogged().
    return new ExceptionInfoImpl(throwable, logException);
  }

  /**
   * Returns an ExceptionInfo from a JSON representation.
   */
  static ExceptionInfo fromJson(String jsonString) throws IOException {
    // Counterpart to asJson(); it reports failures through the declared IOException.
    return ExceptionInfoImpl.fromJson(jsonString);
  }
}

/*
 * Contract for a cancellation flag; create() returns a new SimpleCancelHandle as the default
 * implementation.
 */
package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.SimpleCancelHandle;

public interface CancelHandle {
  void cancel();

  boolean isCancelled();

  static CancelHandle create() {
    return new SimpleCancelHandle();
  }
}

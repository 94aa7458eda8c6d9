/*
 * Unchecked exception for a user reference that lacks a required attribute. The static methods
 * return Suppliers that build the exception only when called, which suits Optional.orElseThrow, so
 * nothing is created while the value is present.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.function.Supplier;

public class MissingAttributeException extends InvalidAtlasUserStateException {

  public MissingAttributeException(AtlasUserReference reference, String missingAttribute) {
    super("Missing attribute " + missingAttribute + " for reference " + reference);
  }

  public static Supplier<MissingAttributeException> supplier(AtlasUserReference reference, String missingAttribute) {
    return () -> new MissingAttributeException(reference, missingAttribute);
  }

  /**
   * username and email fix the key to ATTR_NAME or ATTR_EMAIL, so the message reads "Missing
   * attribute ATTR_EMAIL for reference " followed by the reference's toString.
   */
  public static Supplier<MissingAttributeException> username(AtlasUserReference reference) {
    return supplier(reference, "ATTR_NAME");
  }

  public static Supplier<MissingAttributeException> email(AtlasUserReference reference) {
    return supplier(reference, "ATTR_EMAIL");
  }

}

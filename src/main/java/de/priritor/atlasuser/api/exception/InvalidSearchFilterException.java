package de.priritor.atlasuser.api.exception;

/**
 * A searched attribute is unsearchable apparently.
 */
public class InvalidSearchFilterException extends Exception {

  /**
   * This is a checked exception; UnexpectedAttributeValueException extends it, so catching this
   * type covers both.
   */
  public InvalidSearchFilterException(String message) {
    super(message);
  }
}

package de.priritor.atlasuser.api.exception;

/** An atlas user has an attribute with an unexpected value. */
public class UnexpectedAttributeValueException extends InvalidSearchFilterException {

  /**
   * Handlers for its superclass InvalidSearchFilterException also catch it.
   */
  public UnexpectedAttributeValueException(String message) {
    super(message);
  }

}

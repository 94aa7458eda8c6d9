/*
 * Checked exception for a search on an unsupported attribute; it keeps the attribute name and
 * builds its message from it, e.g. "Searching by email is not supported".
 */
package de.priritor.atlasuser.api.exception;

public class AttributeNotSearchableException extends Exception {

  private final String attributeName;

  public AttributeNotSearchableException(String attributeName) {
    super("Searching by " + attributeName + " is not supported");
    this.attributeName = attributeName;
  }

  public String getAttributeName() {
    return attributeName;
  }
}

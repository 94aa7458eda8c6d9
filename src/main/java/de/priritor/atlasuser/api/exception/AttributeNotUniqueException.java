/*
 * Checked exception for one attribute value that was found on two users. It stores the attribute
 * name, the value and both user identifiers, and joins them into its message.
 */
package de.priritor.atlasuser.api.exception;

public class AttributeNotUniqueException extends Exception {

  private final String attributeName;

  private final String attributeValue;

  private final String user1;

  private final String user2;

  public AttributeNotUniqueException(String attributeName, String attributeValue, String user1, String user2) {
    // For name id, value 42 and users u1 and u2, the message is "Attribute id with value 42 is
    // found on u1 and u2".
    super("Attribute " + attributeName + " with value " + attributeValue + " is found on " + user1 + " and " + user2);

    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
    this.user1 = user1;
    this.user2 = user2;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getAttributeValue() {
    return attributeValue;
  }

  public String getUser1() {
    return user1;
  }

  public String getUser2() {
    return user2;
  }

}

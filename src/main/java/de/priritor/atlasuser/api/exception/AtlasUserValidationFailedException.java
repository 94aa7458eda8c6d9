package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An AtlasUser validation failed. */
public class AtlasUserValidationFailedException extends Exception {
  private final String key;

  private final String value;

  private final String message;

  private final AtlasUserReference atlasUserReference;

  /**
   * Constructor.
   * 
   * @param atlasUserReference Reference to the affected user entity.
   * @param key Attribute key of the failed validation.
   * @param value Current value of the failed attribute.
   * @param messageSuffix Message describing the failed validation.
   */
  public AtlasUserValidationFailedException(@Nonnull AtlasUserReference atlasUserReference, @Nonnull String key, @Nullable String value, @Nonnull String messageSuffix) {
    this.atlasUserReference = atlasUserReference;
    this.key = key;
    this.value = value;
    // The message is built once. With suffix "must be set" and a null value it reads "<reference>:
    // ATTR_EMAIL:NULL must be set", with no space after the second colon.
    message = atlasUserReference.toString() + ": " + key + ":" + (value == null ? "NULL" : value) + " " + messageSuffix;
  }

  /** Returns the attribute key of the failed validation. */
  @Nonnull
  public String getKey() {
    return key;
  }

  /** Returns the current attribute value of the failed validation. */
  @Nonnull
  public String getValue() {
    return value;
  }

  /** Returns a reference to the AtlasUser entity. */
  @Nonnull
  public AtlasUserReference getAtlasUserReference() {
    return atlasUserReference;
  }

  /**
   * Overrides Throwable's message: super() never received one, so this field is the only source.
   */
  @Nonnull
  @Override
  public String getMessage() {
    return message;
  }

}

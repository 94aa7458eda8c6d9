/*
 * Value object for a user directory: an id, a name, a description, four flags (writable,
 * atlasUser, internal, active) and a string attribute map. The constructor is package-private, so
 * code outside this package gets instances only through AtlasUserDirectoryBuilder.
 * builder(existing) preloads a builder with a copy of a directory so a few fields can be changed
 * and rebuilt. The attribute map is copied on the way in and on the way out, so neither the
 * builder nor callers can change a built directory's attributes.
 */
package de.priritor.atlasuser.api.directory;

import de.priritor.commons.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class AtlasUserDirectory {
  private final long id;

  private final String name;

  private final String description;

  private final boolean writable;

  private final boolean atlasUser;

  private final boolean internal;

  private final Map<String, String> attributes;

  private final boolean active;

  public static AtlasUserDirectoryBuilder builder() {
    return new AtlasUserDirectoryBuilder();
  }

  public static AtlasUserDirectoryBuilder builder(AtlasUserDirectory fromDirectory) {
    return new AtlasUserDirectoryBuilder(fromDirectory);
  }

  AtlasUserDirectory(long id, @Nonnull String name, @Nonnull String description, boolean writable,
      boolean atlasUser,
      boolean internal, boolean active, Map<String, String> attributes) {
    super();
    this.id = id;
    this.name = name;
    this.description = description;
    this.writable = writable;
    this.atlasUser = atlasUser;
    this.internal = internal;
    this.active = active;
    // Copying the map means later with(...) calls on the same builder do not reach directories
    // already built; a null map would throw NullPointerException here.
    this.attributes = new HashMap<>(attributes);
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isWritable() {
    return writable;
  }

  public boolean isAtlasUser() {
    return atlasUser;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isActive() {
    return active;
  }

  public Map<String, String> getAttributes() {
    // Returns a fresh copy on each call, so edits to the returned map are never seen by this
    // directory.
    return new HashMap<>(attributes);
  }

  public String getAttribute(@Nonnull String key) {
    return attributes.get(key);
  }

  /**
   * Equality only takes into account id, description and name! Attributes are ignored.
   */
  @Override
  public boolean equals(Object otherObj) {
    // Attributes and all four flags are ignored, so two directories with the same id, name and
    // description are equal even if one is inactive and the other active.
    if (otherObj instanceof AtlasUserDirectory) {
      AtlasUserDirectory other = (AtlasUserDirectory) otherObj;

      return (other.id == id &&
          Objects.equals(description, other.description) &&
          Objects.equals(name, other.name));
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the three fields that equals compares, which keeps equal directories at equal
    // hash codes.
    return Objects.hash(id, name, description);
  }

  public String asJson() {
    return JSONUtil.asJson(this);
  }

}

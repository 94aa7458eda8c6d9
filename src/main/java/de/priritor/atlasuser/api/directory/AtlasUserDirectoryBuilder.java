/*
 * Fluent builder for AtlasUserDirectory: each setter stores one field and returns this, and
 * build() passes the current values to the directory constructor. A builder starts either from
 * defaults (id -1, empty description, all four flags true, no attributes) or from a copy of an
 * existing directory. The directory copies the attribute map, so a builder can be reused after
 * build() without changing earlier results.
 */
package de.priritor.atlasuser.api.directory;

import java.util.HashMap;
import java.util.Map;

public class AtlasUserDirectoryBuilder {
  private long id = -1;

  /**
   * Has no default, so set it with name() before build().
   */
  private String name;

  private String description = "";

  private boolean writable = true;

  private boolean atlasUser = true;

  private boolean internal = true;

  private boolean active = true;

  private Map<String, String> attributes = new HashMap<>();

  AtlasUserDirectoryBuilder() {

  }

  /**
   * Copies every field, including a private copy of the attribute map, so with() on this builder
   * never alters the source directory.
   */
  AtlasUserDirectoryBuilder(AtlasUserDirectory directory) {
    this.id = directory.getId();
    this.name = directory.getName();
    this.description = directory.getDescription();
    this.writable = directory.isWritable();
    this.atlasUser = directory.isAtlasUser();
    this.internal = directory.isInternal();
    this.attributes = new HashMap<>(directory.getAttributes());
    this.active = directory.isActive();
  }

  public AtlasUserDirectoryBuilder id(long id) {
    this.id = id;
    return this;
  }

  public AtlasUserDirectoryBuilder name(String name) {
    this.name = name;
    return this;
  }

  public AtlasUserDirectoryBuilder description(String description) {
    this.description = description;
    return this;
  }

  public AtlasUserDirectoryBuilder writable(boolean writable) {
    this.writable = writable;
    return this;
  }

  public AtlasUserDirectoryBuilder atlasUser(boolean atlasUser) {
    this.atlasUser = atlasUser;
    return this;
  }

  public AtlasUserDirectoryBuilder internal(boolean internal) {
    this.internal = internal;
    return this;
  }

  /**
   * Adds or replaces one attribute; for a repeated key the last value wins.
   */
  public AtlasUserDirectoryBuilder with(String key, String value) {
    this.attributes.put(key, value);
    return this;
  }

  public AtlasUserDirectoryBuilder active(boolean active) {
    this.active = active;
    return this;
  }

  public AtlasUserDirectory build() {
    return new AtlasUserDirectory(
        this.id,
        this.name,
        this.description,
        this.writable,
        this.atlasUser,
        this.internal,
        this.active,
        this.attributes);
  }
}

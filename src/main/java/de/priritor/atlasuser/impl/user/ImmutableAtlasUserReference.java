package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A user is referenced by one attribute name and value within a directory.
 */
public class ImmutableAtlasUserReference implements AtlasUserReference {

    private static final long serialVersionUID = 1L;

    private final String findByAttributeName;
    private final String findByAttributeValue;
    private final long directoryId;

    /**
     * Name and value must be non-null; equals and hashCode dereference them.
     */
    @JsonCreator
    public ImmutableAtlasUserReference(@JsonProperty("findByAttributeName") @Nonnull final String findByAttributeName,
                                       @JsonProperty("findByAttributeValue") @Nonnull final String findByAttributeValue,
                                       @JsonProperty("directoryId") final long directoryId) {
        this.findByAttributeName = findByAttributeName;
        this.findByAttributeValue = findByAttributeValue;
        this.directoryId = directoryId;
    }

    @Nonnull
    @Override
    public String getFindByAttributeName() {
        return findByAttributeName;
    }

    @Nonnull
    @Override
    public String getFindByAttributeValue() {
        return findByAttributeValue;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(findByAttributeName, findByAttributeValue, directoryId);
    }

    /**
     * Matches any AtlasUserReference implementation with the same directory id and exactly equal,
     * case-sensitive name and value.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof AtlasUserReference
                && directoryId == ((AtlasUserReference) other).getDirectoryId()
                && findByAttributeName.equals(((AtlasUserReference) other).getFindByAttributeName())
                && findByAttributeValue.equals(((AtlasUserReference) other).getFindByAttributeValue());
    }

    /**
     * Used in messages, e.g. "ATTR_NAME=alice : 1".
     */
    @Override
    public String toString() {
        return findByAttributeName + "=" + findByAttributeValue + " : " + directoryId;
    }
}

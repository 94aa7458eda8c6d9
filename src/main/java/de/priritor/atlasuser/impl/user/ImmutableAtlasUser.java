/*
 * An immutable user: a reference plus multi-valued attributes, with each value set copied in on
 * construction and copied out on every read, so callers never share the stored sets. Jackson
 * builds it through the annotated constructor, which hands over to the main one.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class ImmutableAtlasUser implements AtlasUser {

    private final Map<String, Set<String>> attributes;
    private final AtlasUserReference atlasUserReference;

    /**
     * Each value set is copied, so later changes to the caller's map or sets do not reach this
     * user; a null set value would make the HashSet copy throw NullPointerException.
     */
    ImmutableAtlasUser(@Nonnull final AtlasUserReference atlasUserReference, @Nonnull final Map<String, Set<String>> attributes) {
        this.atlasUserReference = atlasUserReference;
        this.attributes = new HashMap<>();
        attributes.forEach((key, val) -> this.attributes.put(key, new HashSet<>(val)));
    }

    /**
     * Jackson needs the concrete reference class to deserialize; the cast makes the call resolve
     * to the other constructor rather than to this one.
     */
    @JsonCreator
    ImmutableAtlasUser(@JsonProperty("reference") final ImmutableAtlasUserReference atlasUserReference,
                       @JsonProperty("attributes") final Map<String, Set<String>> attributes) {
        this((AtlasUserReference) atlasUserReference, attributes);
    }

    @Nonnull
    @Override
    public AtlasUserReference getReference() {
        return atlasUserReference;
    }

    @Override
    public Map<String, Set<String>> getAttributes() {
        // Both the map and every set are new, so a caller editing the result leaves this user
        // unchanged.
        final Map<String, Set<String>> ret = new HashMap<>();
        attributes.forEach((key, value) -> ret.put(key, new HashSet<>(value)));
        return ret;
    }

    @Nonnull
    @Override
    public Set<String> getAttributeValues(@Nonnull final String key) {
        final Collection<String> value = attributes.get(key);
        // A key stored with an empty set and a missing key both give an empty set here, while
        // containsKey still tells them apart.
        if (value == null || value.isEmpty()) {
            return Collections.emptySet();
        } else {
            return new HashSet<>(value);
        }
    }

    @Override
    public boolean containsKey(@Nonnull final String key) {
        // Also true for a key stored with no values, e.g. after with(key) was given only nulls.
        return attributes.containsKey(key);
    }

    @Nonnull
    @Override
    public Set<String> getAttributeKeys() {
        return new HashSet<>(attributes.keySet());
    }

    /**
     * Every key of other that is not ignored must hold the same values here. A key that other
     * holds without values matches a key missing here.
     */
    @Override
    public boolean isEqualSuperset(final AtlasUser other, final Collection<String> attributesToIgnore) {
        return other.getAttributeKeys().stream()
                .filter(key -> !attributesToIgnore.contains(key))
                .allMatch(key -> getAttributeValues(key).equals(other.getAttributeValues(key)));
    }

    /**
     * Derived from the ATTR_NAME attribute, or null when absent. It is ignored for JSON because
     * the attributes already carry it.
     */
    @JsonIgnore
    @Override
    public String getName() {
        return get("ATTR_NAME").orElse(null);
    }

}

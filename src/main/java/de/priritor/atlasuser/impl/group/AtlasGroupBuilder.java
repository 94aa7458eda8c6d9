/*
 * Collects a group's name, directory id and multi-valued string attributes in mutable state, then
 * turns them into an ImmutableAtlasGroup in build(). Identity comes either from from(), which
 * copies an existing group, or from findBy() plus in(). Attributes are edited with the with and
 * without methods. build() only succeeds once a non-empty name and a real directory id have been
 * set, in any order before the call.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AtlasGroupBuilder {

    /**
     * Maps each key to its value set; a key mapped to an empty set is distinct from an absent key,
     * since get() then returns an Optional holding an empty set rather than Optional.empty().
     */
    private final Map<String, Set<String>> attributes = new HashMap<>();

    private String groupName;
    /**
     * NO_DIRECTORY marks "not set"; build() rejects it, so in() or findBy(reference) must set a directory
     * first.
     */
    private long directoryId = AtlasUserKeys.NO_DIRECTORY;

    @Nonnull
    public Optional<Set<String>> get(@Nonnull String key) {
        Set<String> values = attributes.get(key);
        if (values == null) {
            return Optional.empty();
        }

        // Hands out a copy, so a caller changing the returned set does not alter the builder's
        // attributes.
        return Optional.of(new HashSet<>(values));
    }

    @Nullable
    public String getFirstIfPresent(@Nonnull String key) {
        Set<String> values = attributes.get(key);
        if (values != null) {
            if (values.isEmpty()) {
                return null;
            } else {
                // Sets are HashSets, so with several values the element returned is whichever
                // iteration yields first, not the first one added.
                return values.iterator().next();
            }
        } else {
            return null;
        }
    }

    public AtlasGroupBuilder from(AtlasGroup atlasGroup) {
        this.groupName = atlasGroup.getReference().getGroupName();
        this.directoryId = atlasGroup.getReference().getDirectoryId();
        Map<String, Set<String>> otherAttributes = atlasGroup.getAttributes();
        // Merges rather than replaces: keys already in this builder that the other group lacks
        // survive, and each copied value set is a fresh HashSet owned by the builder.
        otherAttributes.keySet().forEach(key -> attributes.put(key, new HashSet<>(otherAttributes.get(key))));
        return this;
    }

    /**
     * Sets only the name; the directory keeps its previous value, so in() is still needed unless
     * one was set before.
     */
    public AtlasGroupBuilder findBy(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public AtlasGroupBuilder findBy(@Nonnull AtlasGroupReference atlasGroupReference) {
        this.directoryId = atlasGroupReference.getDirectoryId();
        this.groupName = atlasGroupReference.getGroupName();
        return this;
    }

    public AtlasGroupBuilder in(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public AtlasGroupBuilder with(@Nonnull String key, @Nonnull String... values) {
        if (values.length == 0) {
            // No values stores an empty set, keeping the key present with nothing in it.
            attributes.put(key, Collections.emptySet());
        } else {
            // Nulls are dropped and duplicates collapse, e.g. with("k", "a", null, "a") stores
            // {"a"}; an all-null array therefore also yields an empty set.
            attributes.put(key, new HashSet<>(Arrays.stream(values)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet())));
        }
        return this;
    }

    public AtlasGroupBuilder with(@Nonnull String key, @Nonnull Collection<String> values) {
        // Replaces any earlier values for the key; nulls are dropped, and an empty collection
        // stores an empty set.
        attributes.put(key, new HashSet<>(values.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toSet())));
        return this;
    }

    public AtlasGroupBuilder with(@Nonnull String key, boolean value) {
        // The flag is stored as the string "true" or "false".
        attributes.put(key, Collections.singleton(String.valueOf(value)));
        return this;
    }

    public AtlasGroupBuilder without(@Nonnull String key) {
        attributes.remove(key);
        return this;
    }

    public AtlasGroup build() {
        if (groupName == null || groupName.isEmpty()) {
            throw new InvalidAtlasUserStateException("groupName must not be null or empty");
        }
        if (directoryId == AtlasUserKeys.NO_DIRECTORY) {
            throw new InvalidAtlasUserStateException("Directory reference must not be -2");
        }
        // The attribute map is passed as held here; checks run name first, so a builder lacking
        // both name and directory reports the name.
        return new ImmutableAtlasGroup(AtlasGroupReference.create(groupName, directoryId), attributes);

    }

    public AtlasGroupBuilder groupName(String groupName) {
        // Writes only the ATTR_GROUPNAME attribute and leaves the name field used by build()
        // untouched; String.valueOf turns a null argument into "null".
        attributes.put("ATTR_GROUPNAME", Collections.singleton(String.valueOf(groupName)));
        return this;
    }
}

package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Collects a user's multi-valued attributes and the reference that finds it, then checks them in
 * build(). Unless findBy(reference) sets it, the reference finds the user by its ATTR_NAME value in
 * any directory.
 */
public class AtlasUserBuilder {

    private final Map<String, Set<String>> attributes = new HashMap<>();

    private AtlasUserReference reference;

    /**
     * Takes the user's reference and adds its attributes: keys already set here and absent from
     * the source user are kept. Each value set is copied.
     */
    public AtlasUserBuilder from(AtlasUser atlasUser) {
        this.reference = atlasUser.getReference();
        atlasUser.getAttributes().forEach((key, values) -> attributes.put(key, new HashSet<>(values)));
        return this;
    }

    public AtlasUserBuilder findBy(@Nonnull AtlasUserReference atlasUserReference) {
        this.reference = atlasUserReference;
        return this;
    }

    /**
     * Values are stored as their text; null values are dropped, so passing only nulls stores an
     * empty set rather than removing the key.
     */
    public AtlasUserBuilder with(@Nonnull String key, @Nonnull Object... values) {
        attributes.put(key, Arrays.stream(values)
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toCollection(HashSet::new)));
        return this;
    }

    public AtlasUserBuilder with(@Nonnull String key, @Nonnull Collection<String> values) {
        attributes.put(key, values.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(HashSet::new)));
        return this;
    }

    public AtlasUserBuilder without(@Nonnull String key) {
        attributes.remove(key);
        return this;
    }

    public AtlasUser build() {
        AtlasUserReference atlasUserReference = reference;
        if (atlasUserReference == null) {
            final Set<String> names = attributes.getOrDefault(AtlasUserKeys.ATTRIBUTE_USERNAME, Set.of());
            if (names.isEmpty() || names.iterator().next().isEmpty()) {
                throw new InvalidAtlasUserStateException("ATTR_NAME or a reference must be set");
            }
            atlasUserReference = AtlasUserReference.create(AtlasUserKeys.ATTRIBUTE_USERNAME, names.iterator().next(), AtlasUserKeys.ANY_DIRECTORY);
        }
        return new ImmutableAtlasUser(atlasUserReference, attributes);
    }
}

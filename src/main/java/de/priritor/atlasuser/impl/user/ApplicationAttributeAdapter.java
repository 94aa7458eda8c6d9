package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The host product's own user data: the user key and the attributes with an application prefix
 * (see AtlasUserKeys.APPLICATION_PREFIXES). Each product registers one implementation.
 */
public interface ApplicationAttributeAdapter {

    /**
     * The attribute keys this product offers beyond the core ones.
     */
    Collection<String> getKeys();

    /**
     * Returns null when no user has this key.
     */
    @Nullable
    String getUsernameForKey(@Nonnull String key);

    /**
     * Adds the product's attributes of the Crowd user to the builder and returns it. knownKeys
     * names attributes that are only read when asked for; null asks for none of them.
     */
    AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder, @Nullable Collection<String> knownKeys);

    /**
     * Writes the product's attributes of the AtlasUser for the Crowd user, reporting changes and
     * failures on the builder, which is returned.
     */
    AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder);

    /**
     * The last authentication the product itself recorded, in epoch milliseconds.
     */
    default long getLastAuthenticatedFromApplicationLevel(User crowdUser) {
        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

    /**
     * Runs before a user is created; a failure set on the builder stops the create.
     */
    default AtlasUserResultBuilder prepareForCreate(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder) {
        return resultBuilder;
    }

    /**
     * False when a search must look at the members of one group at a time.
     */
    default boolean canSearchMembershipsForMultipleGroups() {
        return true;
    }
}

package de.priritor.atlasuser.impl.user.communardo;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Profile attributes are addressed by user key. The read and update calls take a builder and
 * return one.
 */
public interface CommunardoUserProfileAdapter {
    AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder);

    AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder resultBuilder);

    /**
     * The map is keyed by Integer with String values.
     */
    Map<Integer, String> getAvailableAttributes();
}

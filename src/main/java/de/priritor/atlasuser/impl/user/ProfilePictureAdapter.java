package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUser;

import javax.annotation.Nonnull;

/**
 * Stores the picture given in ATTR_PROFILE_PICTURE_DATA ("hash;base64") as the user's profile
 * picture and reads the assigned picture's file name back as ATTR_PROFILE_PICTURE_FILENAME.
 */
public interface ProfilePictureAdapter {

    void updateProfilePicture(@Nonnull AtlasUser atlasUser, @Nonnull String userKey, @Nonnull AtlasUserResultBuilder resultBuilder);

    void readProfilePictureAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder);
}

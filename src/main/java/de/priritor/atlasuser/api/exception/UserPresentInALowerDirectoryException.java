/*
 * Validation failure for a user whose username also exists in another directory further down the
 * search order. The key is always ATTR_NAME, and the message names the directory id and the
 * directories where the user was found.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUser;

import javax.annotation.Nonnull;

public class UserPresentInALowerDirectoryException extends AtlasUserValidationFailedException {

  public UserPresentInALowerDirectoryException(@Nonnull AtlasUser atlasUser, @Nonnull String directoryId, @Nonnull String directoriesInWhichTheUserWasFound) {
    // The reported value is ATTR_NAME, then ATTR_NEW_NAME, then null, which the parent prints as
    // NULL; the inner orElse argument is evaluated even when ATTR_NAME is present.
    super(atlasUser.getReference(), "ATTR_NAME", atlasUser.get("ATTR_NAME").orElse(atlasUser.get("ATTR_NEW_NAME").orElse(null)), "A user with the same username is present in another directory=(" + directoryId + ":" + directoriesInWhichTheUserWasFound
        + "), further down in the directory search order. Due to a limitation in the Atlassian API, we cannot update the user without breaking the user mapping table. Please read the following article https://docs.example/go/usersync/user_rename_problem for more details and how to resolve this.");
  }

}

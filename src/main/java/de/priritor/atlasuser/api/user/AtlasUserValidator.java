package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;

/**
 * Checks that run before a user is written. validateForUpdate also runs on create, and
 * validateForRenaming runs before validateForUpdate. A thrown AtlasUserValidationFailedException
 * is reported as ErrorType.VALIDATION_FAILED.
 */
public interface AtlasUserValidator
{
    /**
     * Checks for mandatory attributes etc
     * @param user the user that should be created
     * @throws AtlasUserValidationFailedException when user is not valid
     */
    void validateForCreate(final AtlasUser user) throws AtlasUserValidationFailedException;

    /**
     * Checks for mandatory attributes, etc. Called for create operations and also when an existing user is
     * modified
     * @param user the user that should be updated
     * @throws AtlasUserValidationFailedException when user is not valid
     */
    void validateForUpdate(final AtlasUser user) throws AtlasUserValidationFailedException;

    /**
     * The user will be renamed with this user object. When renaming a user, this method is called before validateForUpdate
     * @param user the user that should have a new username
     * @throws AtlasUserValidationFailedException when user cannot be renamed to the contained username
     */
    void validateForRenaming(final AtlasUser user) throws AtlasUserValidationFailedException;
}

package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.UserNotFoundException;

import javax.annotation.Nonnull;

/**
 * Tells whether a user holds the product's administrator or system administrator permission.
 */
public interface PermissionChecker {

    boolean isAdmin(@Nonnull String username) throws UserNotFoundException;

    boolean isSysAdmin(@Nonnull String username) throws UserNotFoundException;
}

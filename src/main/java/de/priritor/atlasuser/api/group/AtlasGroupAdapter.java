package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.UserSearchResult;

import javax.annotation.Nonnull;

/**
 * Directory-backed group operations. The single-group operations report their outcome as an
 * AtlasGroupResult, while search and getDirectMemberships declare checked exceptions instead.
 */
public interface AtlasGroupAdapter {

	/**
	 * Takes only a reference (name plus directory id), because reading needs no attribute data;
	 * create and update take the full group.
	 */
	@Nonnull
	AtlasGroupResult read(@Nonnull final AtlasGroupReference group);

	@Nonnull
	AtlasGroupResult create(@Nonnull final AtlasGroup group);

	@Nonnull
	AtlasGroupResult update(@Nonnull final AtlasGroup group);

	/**
	 * Like read, delete takes only a reference, so no group data has to be loaded first.
	 */
	@Nonnull
	AtlasGroupResult delete(@Nonnull final AtlasGroupReference group);

	/**
	 * Searches for all groups in a given directory id.
	 * 
	 * @param startIndex
	 *            Start of the result list.
	 * @param maxResults
	 *            Maximum number of groups returned.
	 * @param directoryId
	 *            Id of the directory to search in.
	 * @return List of groups in the given directory.
	 */
	@Nonnull
	public GroupSearchResult search(final int startIndex, final int maxResults, final long directoryId)
	        throws AtlasUserOperationFailedException;

	/**
	 * Gets all members of this Group.
	 *
	 * @param group
	 *            Reference to the group in question.
	 */
	@Nonnull
	UserSearchResult getDirectMemberships(@Nonnull final AtlasGroupReference group)
	        throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException;

	/**
	 * Determines if the given user is a direct member of the given group
	 * returning true if so otherwise it returns false.
	 * 
	 * @param group
	 * @param user
	 * @return true if the user is a member of the group;
	 */
	public boolean isUserInGroup(@Nonnull AtlasGroupReference group, @Nonnull AtlasUserReference user);

	/**
	 * Adds the given user to the given group if the underlying user directory
	 * is configured for such a change.
	 * 
	 * @param group
	 * @param user
	 * @return a result object describing if the user group membership was
	 *         successfully added.
	 */
	@Nonnull
	AtlasGroupResult addUserToGroup(@Nonnull AtlasGroupReference group, @Nonnull AtlasUserReference user);

	/**
	 * Removes the given user from the given group if the underlying user
	 * directory is configured for such a change.
	 * 
	 * @param group
	 * @param user
	 * @return a result object describing if the user group membership was
	 *         successfully removed.
	 */
	@Nonnull
	AtlasGroupResult removeUserFromGroup(@Nonnull AtlasGroupReference group, @Nonnull AtlasUserReference user);
}

package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User operations on a directory. The create, update, read, delete and createOrUpdate overloads
 * fill in missing arguments and delegate to one abstract method per operation. Implementors
 * therefore override only the abstract methods, and every overload shares their behaviour.
 */
public interface AtlasUserAdapter {

	/**
	 * Chosen by the caller of createOrUpdate. NONE leaves memberships and other values untouched,
	 * COPY only adds values, and MOVE also removes values that are missing from the source.
	 */
	public enum CopyBehaviour {

		/**
		 * Copy the source to the target object without changing the group memberships or anything when updating an AtlasUser target object.
		 */
		NONE,

		/**
		 * The values from the source object will be added, but no values will be deleted from the target object when updating an AtlasUser.
		 */
		COPY,

		/**
		 * The values from the source object will be copied and any values not present in the source object will be removed from the target object when updating an AtlasUser.
		 */
		MOVE
	}

	/**
	 * Returns the builder rather than a finished result, so callers can add to the result before
	 * building it. A null index or filter means that none was supplied.
	 */
	public AtlasUserResultBuilder createAndReturnBuilder(@Nonnull final AtlasUser candidate, final long timeStamp, @Nullable final AttributeIndex attributeIndex,
	        @Nullable final Collection<String> applicationIdFilter);

	/**
	 * Create the given AtlasUser in the system. This does not handle group
	 * memberships.
	 *
	 * @param candidate
	 *            AtlasUser to be created
	 * @return AtlasUserResult if any was created. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult create(@Nonnull final AtlasUser candidate, final long timeStamp, @Nullable final AttributeIndex attributeIndex,
	        @Nullable final Collection<String> applicationIdFilter) {
		// create is exactly createAndReturnBuilder followed by build(), so any override of the
		// builder method applies here too.
		return createAndReturnBuilder(candidate, timeStamp, attributeIndex, applicationIdFilter).build();
	}

	/**
	 * Create the given AtlasUser in the system. This does not handle group
	 * memberships.
	 *
	 * @param candidate
	 *            AtlasUser to be created.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUserResult if any was created. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult create(@Nonnull final AtlasUser candidate, final long timeStamp,
			@Nullable final Collection<String> applicationIdFilter) {
		// Passes no attribute index; the given timestamp and filter are kept.
		return create(candidate, timeStamp, null, applicationIdFilter);
	}

	/**
	 * Create the given AtlasUser in the system.
	 *
	 * @param candidate
	 *            AtlasUser to be created.
	 * @return AtlasUserResult if any was created. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult create(@Nonnull final AtlasUser candidate, final long timeStamp) {
		// Passes neither an index nor an application filter; the timestamp is used as given.
		return create(candidate, timeStamp, null, null);
	}

	/**
	 * Create the given AtlasUser in the system. This does not handle group
	 * memberships.
	 *
	 * @param candidate
	 *            AtlasUser to be created.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUserResult if any was created. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult create(@Nonnull final AtlasUser candidate, @Nullable final Collection<String> applicationIdFilter) {
		// The timestamp is the clock time in milliseconds at the moment of the call, not the time
		// the user was actually written.
		return create(candidate, System.currentTimeMillis(), null, applicationIdFilter);
	}

	/**
	 * Create the given AtlasUser in the system.
	 *
	 * @param candidate
	 *            AtlasUser to be created.
	 * @return AtlasUserResult if any was created. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult create(@Nonnull final AtlasUser candidate) {
		// All defaults: current time in milliseconds, no index and no filter.
		return create(candidate, System.currentTimeMillis(), null, null);
	}

	/**
	 * Gets an AtlasUser from the system, defined by an attribute.
	 *
	 * @param candidate
	 *            AtlasUserReference to define the object to get.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUser which matches the given AtlasUserReference. If an
	 *         exception occurs, it will be returned as part of the result
	 *         object.
	 */
	@Nonnull
	default AtlasUserResult readFirstUniqueUser(@Nonnull final AtlasUserReference candidate,
			@Nullable final Collection<String> applicationIdFilter) {
		// Delegates without an attribute index. How a null index is handled is left to the
		// three-argument readFirstUniqueUser.
		return readFirstUniqueUser(candidate, null, applicationIdFilter);
	}

	/**
	 * Gets an AtlasUser from the system, defined by an attribute.
	 *
	 * @param candidate
	 *            AtlasUserReference to define the object to get.
	 * @return AtlasUser which matches the given AtlasUserReference. If an
	 *         exception occurs, it will be returned as part of the result
	 *         object.
	 */
	@Nonnull
	default AtlasUserResult readFirstUniqueUser(@Nonnull final AtlasUserReference candidate) {
		// Delegates with neither an index nor a filter.
		return readFirstUniqueUser(candidate, null, null);
	}

	/**
	 * Gets an AtlasUser from the system, defined by an attribute.
	 *
	 * @param candidate
	 *            AtlasUserReference to define the object to get.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUser which matches the given AtlasUserReference. If an
	 *         exception occurs, it will be returned as part of the result
	 *         object.
	 */
	@Nonnull
	AtlasUserResult readFirstUniqueUser(@Nonnull final AtlasUserReference candidate, @Nullable AttributeIndex attributeIndex,
	        @Nullable Collection<String> applicationIdFilter);

	/**
	 * Updates an AtlasUser object, if attributes have changed.
	 *
	 * @param candidate
	 *            AtlasUser object with changed attributes.
	 * @return AtlasUserResult if an update was executed. If an exception
	 *         occurs, it will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult update(@Nonnull final AtlasUser candidate, final long timeStamp, @Nullable final AttributeIndex attributeIndex,
	        @Nullable Collection<String> applicationIdFilter) {
		// Same pattern as create: build the result from updateAndReturnBuilder, so an override of
		// that method applies to every update overload.
		return updateAndReturnBuilder(candidate, timeStamp, attributeIndex, applicationIdFilter).build();
	}

	/**
	 * The abstract method behind every update overload; implementors override this one, not the
	 * defaults.
	 */
	@Nonnull
	AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull final AtlasUser candidate, final long timeStamp, @Nullable final AttributeIndex attributeIndex,
	        @Nullable Collection<String> applicationIdFilter);

	/**
	 * Updates an AtlasUser object, if attributes have changed.
	 * 
	 * @param candidate
	 *            AtlasUser object with changed attributes.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUserResult if an update was executed. If an exception
	 *         occurs, it will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult update(@Nonnull final AtlasUser candidate, final long timeStamp,
			@Nullable Collection<String> applicationIdFilter) {
		// Passes no attribute index; the given timestamp and filter are kept.
		return update(candidate, timeStamp, null, applicationIdFilter);
	}

	/**
	 * Updates an AtlasUser object, if attributes have changed.
	 * 
	 * @param candidate
	 *            AtlasUser object with changed attributes.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUserResult if an update was executed. If an exception
	 *         occurs, it will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult update(@Nonnull final AtlasUser candidate, @Nullable Collection<String> applicationIdFilter) {
		// Uses the current time in milliseconds, with no index.
		return update(candidate, System.currentTimeMillis(), null, applicationIdFilter);
	}

	/**
	 * Updates an AtlasUser object, if attributes have changed.
	 * 
	 * @param candidate
	 *            AtlasUser object with changed attributes.
	 * @return AtlasUserResult if an update was executed. If an exception
	 *         occurs, it will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult update(@Nonnull final AtlasUser candidate) {
		// All defaults: current time in milliseconds, no index and no filter.
		return update(candidate, System.currentTimeMillis(), null, null);
	}

	/**
	 * Removes a user from the system, defined by the AtlasUserReference.
	 *
	 * @param candidate
	 *            AtlasUserReference to define the user to remove.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 * @return AtlasUserResult if a user was removed. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	AtlasUserResult delete(@Nonnull final AtlasUserReference candidate, @Nullable AttributeIndex attributeIndex,
			@Nullable Collection<String> applicationIdFilter);

	/**
	 * Removes a user from the system, defined by the AtlasUserReference.
	 *
	 * @param candidate
	 *            AtlasUserReference to define the user to remove.
	 * @return AtlasUserResult if a user was removed. If an exception occurs, it
	 *         will be returned as part of the result object.
	 */
	@Nonnull
	default AtlasUserResult delete(@Nonnull final AtlasUserReference candidate) {
		// Delegates to the abstract delete with neither an index nor a filter.
		return delete(candidate, null, null);
	}

	/**
	 * Try a create and if this fails update the user
	 * 
	 * @param candidate
	 * @param copyBehaviour
	 *            Controls the copy behaviour: NONE, only a create is tried,
	 *            Copy: all attribute are added if not present, MOVE: The
	 *            attributes will be replaced by the values from candidate
	 * @param applicationIdFilter
	 */
	@Nonnull
	public default AtlasUserResult createOrUpdate(@Nonnull final AtlasUser candidate, final CopyBehaviour copyBehaviour,
			final long timeStamp, @Nullable final AttributeIndex attributeIndex,
			@Nullable Collection<String> applicationIdFilter) {
		// Builds the result from createOrUpdateAndReturnBuilder; the other createOrUpdate
		// overloads without an index arrive here.
		return createOrUpdateAndReturnBuilder(candidate, copyBehaviour, timeStamp, attributeIndex, applicationIdFilter).build();
	}

	/**
	 * Try a create and if this fails update the user
	 * 
	 * @param candidate
	 * @param copyBehaviour
	 *            Controls the copy behaviour: NONE, only a create is tried,
	 *            Copy: all attribute are added if not present, MOVE: The
	 *            attributes will be replaced by the values from candidate
	 */
	@Nonnull
	public default AtlasUserResult createOrUpdate(@Nonnull final AtlasUser candidate, final CopyBehaviour copyBehaviour,
			final long timeStamp, @Nullable final AttributeIndex attributeIndex) {
		// Calls createOrUpdateAndReturnBuilder directly rather than the five-argument
		// createOrUpdate, so an override of that default does not affect this overload.
		return createOrUpdateAndReturnBuilder(candidate, copyBehaviour, timeStamp, attributeIndex, null).build();
	}

	/**
	 * Try a create and if this fails update the user
	 * 
	 * @param candidate
	 * @param copyBehaviour
	 *            Controls the copy behaviour: NONE, only a create is tried,
	 *            Copy: all attribute are added if not present, MOVE: The
	 *            attributes will be replaced by the values from candidate
	 * @param applicationIdFilter
	 */
	@Nonnull
	AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull final AtlasUser candidate, CopyBehaviour copyBehaviour,
			final long timeStamp, @Nullable final AttributeIndex attributeIndex,
			@Nullable Collection<String> applicationIdFilter);

	/**
	 * Try a create and if this fails update the user
	 * 
	 * @param candidate
	 * @param copyBehaviour
	 *            Controls the copy behaviour: NONE, only a create is tried,
	 *            Copy: all attribute are added if not present, MOVE: The
	 *            attributes will be replaced by the values from candidate
	 * @param applicationIdFilter
	 */
	@Nonnull
	default AtlasUserResult createOrUpdate(@Nonnull final AtlasUser candidate, final CopyBehaviour copyBehaviour,
			final long timeStamp, @Nullable Collection<String> applicationIdFilter) {
		// Goes through the five-argument createOrUpdate with a null index, unlike the overload
		// that takes an index but no filter.
		return createOrUpdate(candidate, copyBehaviour, timeStamp, null, applicationIdFilter);
	}

	/**
	 * Try a create and if this fails update the user
	 * 
	 * @param candidate
	 * @param copyBehaviour
	 *            Controls the copy behaviour: NONE, only a create is tried,
	 *            Copy: all attribute are added if not present, MOVE: The
	 *            attributes will be replaced by the values from candidate
	 * @param applicationIdFilter
	 */
	@Nonnull
	default AtlasUserResult createOrUpdate(@Nonnull final AtlasUser candidate, final CopyBehaviour copyBehaviour,
			@Nullable Collection<String> applicationIdFilter) {
		// Uses the current time in milliseconds and no index, routed through the five-argument
		// createOrUpdate.
		return createOrUpdate(candidate, copyBehaviour, System.currentTimeMillis(), null, applicationIdFilter);
	}

	/**
	 * Try a create and if this fails update the user
	 * 
	 * @param candidate
	 * @param copyBehaviour
	 *            Controls the copy behaviour: NONE, only a create is tried,
	 *            Copy: all attribute are added if not present, MOVE: The
	 *            attributes will be replaced by the values from candidate
	 */
	@Nonnull
	default AtlasUserResult createOrUpdate(@Nonnull final AtlasUser candidate, final CopyBehaviour copyBehaviour) {
		// All defaults: current time in milliseconds, no index and no filter.
		return createOrUpdate(candidate, copyBehaviour, System.currentTimeMillis(), null, null);
	}

	/**
	 * Builds an {@link AttributeIndex} for the given input.
	 * 
	 * @param directoryId
	 *            Id of the directory the users are searched for.
	 * @param attributeName
	 *            Name of the attribute name to build an Index on. Given
	 *            attribute must be searchable and unique.
	 * @param statusObject
	 *            Callback object receiving the status.
	 */
	@Nullable
	AttributeIndex buildIndex(final long directoryId, @Nonnull final String attributeName, @Nonnull final AtlasUserStatusObject statusObject)
	        throws AttributeNotSearchableException, AttributeNotUniqueException, AtlasUserOperationFailedException;

	/**
	 * Runs the given function for each user defined by the specific
	 * application.
	 * 
	 * @param directoryId
	 *            Id of the directory the users are searched for.
	 * @param functionToApply
	 *            Function, which should be executed with each AtlasUser, which
	 *            might modify the user.
	 * @param statusObject
	 *            Callback object receiving the status.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 */
	void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject,
	        @Nullable Collection<String> applicationIdFilter)
	        throws AtlasUserOperationFailedException, DirectoryNotFoundException;

	/**
	 * Runs the given function for each user defined by the specific
	 * application.
	 * 
	 * @param directoryId
	 *            Id of the directory the users are searched for.
	 * @param functionToApply
	 *            Function, which should be executed with each AtlasUser, which
	 *            might modify the user.
	 * @param statusObject
	 *            Callback object receiving the status.
	 */
	default void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject)
	        throws AtlasUserOperationFailedException, DirectoryNotFoundException {
		// Runs over all users in the directory with no application filter; the overload with
		// maxResults is not used here.
		applyToAll(directoryId, functionToApply, statusObject, null);
	}

	/**
	 * Runs the given function for each user defined by the specific
	 * application.
	 * 
	 * @param directoryId
	 *            Id of the directory the users are searched for.
	 * @param functionToApply
	 *            Function, which should be executed with each AtlasUser, which
	 *            might modify the user.
	 * @param statusObject
	 *            Callback object receiving the status.
	 * @param maxResults
	 *            Maximum number of users.
	 * @param applicationIdFilter
	 *            Optional collection of keys.
	 */
	void applyToAll(final long directoryId, @Nonnull final AtlasUserFunction functionToApply, @Nonnull final AtlasUserStatusObject statusObject,
	        int maxResults, @Nullable final Collection<String> applicationIdFilter)
	        throws AtlasUserOperationFailedException, DirectoryNotFoundException;

	/**
	 * Searches for the given filterString in every provided attribute.
	 *
	 * Attention: It is not guaranteed that there is a certain order in the
	 * returned results! Therefore, if a certain order is expected, it has to be
	 * enforced.
	 *
	 * @param searchFilter
	 *            SearchFilter object to evaluate.
	 * @return UserSearchResult.
	 * @throws InvalidSearchFilterException
	 */
	@Nonnull
	UserSearchResult search(@Nonnull final SearchFilter searchFilter, @Nonnull final SortBy sortBy, CancelHandle cancelHandle)
	        throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException;

	/**
	 * @return Set of generated keys for this instance.
	 */
	Collection<String> getKeys();

	/**
	 * Gives the keys of all available applications. This method may be used to prepare reports and analyses.
	 *
	 * @return Set of application keys.
	 */
	public Set<String> getAvailableApplicationKeys();

	/**
	 * Gives a set of group names, which are defined as giving access to an application, identified by the provided
	 * name.
	 *
	 * @param applicationName the name of the application to get groups with access to this application.
	 * @return Set of group names identifying the groups having access to the
	 * 				application, identified by the parameter <code>applicationName</code>.
	 */
	public Set<String> getGroupsForApplicationAccess(final String applicationName);

	/**
	 * Remaining licence counts, one method per product. Adding a product means adding an abstract
	 * method here, which every implementation must then provide.
	 */
	public int getAvailableConfluenceUserLicenses();

	public int getAvailableBitbucketUserLicenses();

	public int getAvailableJiraCoreUserLicenses();

	public int getAvailableJiraSoftwareUserLicenses();

	public int getAvailableJSMUserLicenses();
}
